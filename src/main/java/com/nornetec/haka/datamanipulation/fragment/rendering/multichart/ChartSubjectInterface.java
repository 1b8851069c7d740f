/*
 * Receives each new stream of draw times together with a tag.
 */
package com.nornetec.haka.datamanipulation.fragment.rendering.multichart;

import rx.subjects.PublishSubject;

public interface ChartSubjectInterface<T> {
    void add(PublishSubject<T> subject, String tag);
}
