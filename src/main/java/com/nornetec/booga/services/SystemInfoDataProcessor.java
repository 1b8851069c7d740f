/*
 * Reduces a buffer of SystemInfo records to one HiLoSystemInfo: an averaged reading with high and
 * low readings attached. Battery level and temperature are averaged over positive values only. Cpu
 * load and each cpu's mean core frequency are collected across every cpu of every record for
 * average, highest and lowest. Per-core frequencies are averaged core by core, and only the
 * average object gets them and the battery data.
 */
package com.nornetec.booga.services;

import com.nornetec.arielle.model.systeminfo.BatteryData;
import com.nornetec.arielle.model.systeminfo.CpuData;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.booga.services.HiLoSystemInfo.HiloCollector;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

public class SystemInfoDataProcessor implements DataProcessor<SystemInfo> {

    /**
     * The same 1000.0 divisor is used by MonitoringDataService for per-core values.
     */
    public static final double KHZ_TO_MHZ = 1000.0;

    @Override
    public SystemInfo filter(final List<SystemInfo> allRecords) {
        // An empty list throws IllegalStateException.
        Preconditions.checkState(!allRecords.isEmpty(), "Filtered data wont make sens with empty input.");

        HiloCollector batteryLevel = new HiloCollector();
        HiloCollector batteryTemperature = new HiloCollector();

        HiloCollector cpuLoad = new HiloCollector();

        double[] coreFrequencySums = null;

        int[] hzSumAvg = null;

        HiloCollector cpuFrequencyAvgSum = new HiloCollector();

        for (final SystemInfo info : allRecords) {
            final BatteryData battery = info.getBattery();
            int value = battery.getLevel();

            // Zero or negative readings are left out, so levels 0, 80 and 90 average to 85.
            if (value > 0) {
                batteryLevel.collect(value);
            }
            value = battery.getTemperature();
            if (value > 0) {
                batteryTemperature.collect(value);
            }

            for (final CpuData cpu : info.getCpus()) {
                long coreFreqSum = 0;
                // Load is collected once per cpu, so two cpus over three records give six values.
                cpuLoad.collect(cpu.getLoadPercentage());

                if (coreFrequencySums == null) {
                    // Initialize arrays that have as many cores as there  is in first value
                    coreFrequencySums = new double[cpu.getCoreFrequenciesHz().length];
                    hzSumAvg = new int[cpu.getCoreFrequenciesHz().length];

                } else if (coreFrequencySums.length < cpu.getCoreFrequenciesHz().length) {
                    // Grow the arrays when a later cpu reports more cores
                    coreFrequencySums = Arrays.copyOf(coreFrequencySums, cpu.getCoreFrequenciesHz().length);
                    // hzSumAvg can be replaced by a fresh array because it is only filled after
                    // the loop.
                    hzSumAvg = new int[cpu.getCoreFrequenciesHz().length];
                }

                for (int l = 0; l < cpu.getCoreFrequenciesHz().length; l++) {

                    int hz = cpu.getCoreFrequenciesHz()[l];

                    // Dividing each value by the record count, and by the record's cpu count, turns
                    // the sum into an average: 1000 and 2000 Hz over 2 records of one cpu give 1500.
                    coreFrequencySums[l] += hz / (double) (allRecords.size() * info.getCpus().size()); //average frequency of each
                    coreFreqSum += hz;
                }

                // Cores at 1200000 and 1800000 sum to 3000000; long division by 2 gives 1500000,
                // and dividing by 1000.0 gives 1500.0.
                cpuFrequencyAvgSum.collect((coreFreqSum / cpu.getCoreFrequenciesHz().length) / KHZ_TO_MHZ);
            }

        }

        if (coreFrequencySums != null) {
            for (int i = 0; i < coreFrequencySums.length; i++) {
                // The cast truncates, so 1499.9 becomes 1499.
                hzSumAvg[i] = (int) coreFrequencySums[i];
            }
        } else {
            // If no record had a cpu, the per-core array is left empty.
            hzSumAvg = new int[0];
        }

        final HiLoSystemInfo filtered = new HiLoSystemInfo();
        final SystemInfo filteredHi = new SystemInfo();
        final SystemInfo filteredLo = new SystemInfo();

        if (batteryLevel.hasItems()) {
            final BatteryData battery = new BatteryData();
            // Battery data is set only when a positive level was seen; temperature is averaged
            // from its own collector.
            battery.setLevel((int) batteryLevel.getRoundedAverage());
            battery.setTemperature((int) batteryTemperature.getRoundedAverage());
            filtered.setBattery(battery);
        }

        if (cpuLoad.hasItems() || cpuFrequencyAvgSum.hasItems()) {
            final CpuData filteredCpu = new CpuData();
            final CpuData filteredCpuHi = new CpuData();
            final CpuData filteredCpuLo = new CpuData();

            // High and low CpuData get only load and mean frequency, not per-core values.
            filteredCpu.setCoreFrequenciesHz(hzSumAvg);

            if (cpuLoad.hasItems()) {
                filteredCpu.setLoadPercentage(cpuLoad.getRoundedAverage());

                filteredCpuHi.setLoadPercentage(cpuLoad.getRoundedHighestValue());

                filteredCpuLo.setLoadPercentage(cpuLoad.getRoundedLowestValue());
            }

            if (cpuFrequencyAvgSum.hasItems()) {
                filteredCpu.setAvgOfCoreFrequenciesMhz(cpuFrequencyAvgSum.getRoundedAverage());
                filteredCpuHi.setAvgOfCoreFrequenciesMhz(cpuFrequencyAvgSum.getRoundedHighestValue());
                filteredCpuLo.setAvgOfCoreFrequenciesMhz(cpuFrequencyAvgSum.getRoundedLowestValue());
            }

            // Each variant gets a single CpuData, whatever cpu count the records had.
            filtered.setCpus(ImmutableList.of(filteredCpu));
            filteredHi.setCpus(ImmutableList.of(filteredCpuHi));
            filteredLo.setCpus(ImmutableList.of(filteredCpuLo));
        }

        // High and low are attached even when no cpu or battery value was collected.
        filtered.setHigh(filteredHi);
        filtered.setLow(filteredLo);

        return filtered;
    }
}
