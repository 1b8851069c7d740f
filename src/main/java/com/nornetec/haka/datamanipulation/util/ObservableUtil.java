/*
 * Chains the given observables with concat from left to right, so each is subscribed only after
 * the previous one completes; null or empty input yields Observable.empty().
 */
package com.nornetec.haka.datamanipulation.util;

import rx.Observable;

public class ObservableUtil {

    public static Observable<?> concatMany(Observable<?>... observables) {
        if (observables == null || observables.length == 0) return Observable.empty();

        Observable<?> result = observables[0];

        for (int i = 1; i < observables.length; i++) {
            result = Observable.concat(result, observables[i]);
        }

        return result;
    }
}
