/*
 * Reduces per-run render measurements into named BaseResult summaries. Each get* method maps a
 * list of RenderDataResult to one double per run and then combines those values. Draw time,
 * efficiency and stability use the arithmetic mean, draws per second uses the harmonic mean, and
 * draw counts are summed. Efficiency and stability come from each run's ordered OnDrawResult list,
 * stability by way of the coefficient of variation. All methods are static and keep no state.
 */
package com.nornetec.haka.datamanipulation.util;

import android.util.Log;

import com.nornetec.haka.datamanipulation.model.result.BaseResult;
import com.nornetec.haka.datamanipulation.model.result.RenderDataResult;
import com.nornetec.haka.datamanipulation.model.result.partial.OnDrawResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MathUtil {
    private static final String TAG = "MathUtil";

    public static BaseResult getTotalDraws(String resultTag, List<RenderDataResult> results) {
        int sum = 0;
        for (RenderDataResult itresult : results) {
            sum += itresult.getResultSize();
        }

        return new BaseResult(resultTag + "_TOTAL_DRAWS",
                sum, "int");
    }

    public static BaseResult getAverageDrawTime(String resultTag, List<RenderDataResult> results) {
        List<Double> values = new ArrayList<>();
        for (RenderDataResult itresult : results) {
            values.add(itresult.getValue());
        }

        return new BaseResult(resultTag + "_DRAW_TIME",
                getAritmeticMean(values), "ms");
    }

    public static BaseResult getAverageDrawPerSecond(String resultTag, List<RenderDataResult> results) {
        List<Double> values = new ArrayList<>();
        for (RenderDataResult itresult : results) {
            values.add(itresult.getDrawPerSecond());
        }

        // Rates are averaged harmonically, so any run with a zero rate makes getHarmonicMean throw
        // ArithmeticException. Unlike the other results, this tag gets no suffix.
        return new BaseResult(resultTag,
                getHarmonicMean(values), "onDraw/s");
    }

    public static BaseResult getAverageEfficiency(String resultTag, List<RenderDataResult> results) {
        List<Double> values = new ArrayList<>();
        for (RenderDataResult itresult : results) {
            values.add(computeEfficiency(itresult.getSingleResults()));
        }

        return new BaseResult(resultTag + "_DRAW_EFFICIENCY",
                getAritmeticMean(values), "perc");
    }

    public static BaseResult getAverageStability(String resultTag, List<RenderDataResult> results) {
        List<Double> values = new ArrayList<>();
        for (RenderDataResult itresult : results) {
            values.add(computeStability(itresult.getSingleResults()));
        }

        return new BaseResult(resultTag + "_DRAW_STABILITY",
                getAritmeticMean(values), "perc");
    }

    /**
     * Returns the share of the span from the first draw's start to the last draw's end that is
     * covered by draws: 1 minus the summed gaps between consecutive draws, divided by that span.
     * Draws [0,10] and [12,20] give a gap of 2 over a span of 20, so the result is 0.9. The list
     * must be in draw order. Fewer than two draws give 0, and a zero span makes the division NaN
     * or infinite.
     */
    public static Double computeEfficiency(List<OnDrawResult> onDrawResultList) {
        Double total = 0D;
        if (onDrawResultList.size() < 2) return total;

        for (int i = 1; i < onDrawResultList.size(); i++) {
            total += onDrawResultList.get(i).start - onDrawResultList.get(i - 1).end;
        }

        Double totalElapsed = (double) (onDrawResultList.get(onDrawResultList.size() - 1).end -
                onDrawResultList.get(0).start);
        Double efficiency = 1 - total / totalElapsed;

        return efficiency;
    }

    /**
     * Turns the coefficient of variation of the draw times into a score. Times 2 and 4 give 1 -
     * 0.471 = 0.529. Identical times give 1, and so do fewer than two draws.
     */
    public static Double computeStability(List<OnDrawResult> onDrawResultList) {
        List<Double> values = new ArrayList<>();
        for (OnDrawResult itresult : onDrawResultList) {
            values.add(itresult.getTime());
        }

        return 1 - getCoeffVariation(values);
    }

    public static Double getAritmeticMean(List<Double> listOfValues) {
        if (listOfValues.isEmpty()) return 0D;

        Double sum = 0D;

        for (Double value : listOfValues) {
            sum += value;
        }

        return sum / listOfValues.size();
    }

    /**
     * Removes one occurrence of the maximum and one of the minimum from the caller's own list
     * before averaging, so the list passed in is changed. Values 1, 5, 3, 9 become 5, 3, with a
     * mean of 4. Lists of two or fewer values are averaged whole.
     */
    public static Double getAritmeticMeanWithoutExtremes(List<Double> emptyListOfValues) {
        Log.d(TAG, "arithm mean init size: " + emptyListOfValues.size());

        if (emptyListOfValues.isEmpty()) return 0D;

        if (emptyListOfValues.size() <= 2) return getAritmeticMean(emptyListOfValues);

        emptyListOfValues.remove(Collections.max(emptyListOfValues));
        emptyListOfValues.remove(Collections.min(emptyListOfValues));

        Log.d(TAG, "arithm mean after size: " + emptyListOfValues.size());

        return getAritmeticMean(emptyListOfValues);
    }

    public static Double getHarmonicMean(List<Double> listOfValues) {
        if (listOfValues.isEmpty()) return 0D;

        Double sum = 0D;

        for (Double value : listOfValues) {
            if (value == 0) {
                throw new ArithmeticException("Cannot divide by 0");
            }
            sum += 1 / value;
        }

        // For values 2 and 4 this gives 2 / (0.5 + 0.25) = 2.667.
        return listOfValues.size() / sum;
    }


    /**
     * Divides the sample standard deviation (using n - 1) by the mean. For 2 and 4 the mean is 3
     * and the squared deviations sum to 2, so the result is sqrt(2 / 1) / 3 = 0.471. A mean of 0
     * makes the result infinite or NaN.
     */
    public static Double getCoeffVariation(List<Double> listOfValues) {
        if (listOfValues.size() < 2) return 0D;

        Double aritmMean = getAritmeticMean(listOfValues);
        double var = 0.0;

        for (Double value : listOfValues) {
            var += Math.pow(value - aritmMean, 2);
        }

        return Math.sqrt(var / (listOfValues.size() - 1)) / aritmMean;
    }
}
