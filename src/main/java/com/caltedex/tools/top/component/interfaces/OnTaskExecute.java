package com.caltedex.tools.top.component.interfaces;

/**
 * 异步任务处理事件
 *
 */
public interface OnTaskExecute {

    /**
     * ui-thread \  {@link android.os.AsyncTask#onPreExecute()}
     */
    default void before() { }

    /**
     * non-ui-thread \  {@link android.os.AsyncTask#doInBackground(Object[])}
     */
    void main();

    /**
     * ui-thread \  {@link android.os.AsyncTask#onPostExecute(Object)}
     */
    default void after() { }

    /**
     * ui-thread \  {@link android.os.AsyncTask#onCancelled()}
     */
    default void onCancelled() { }
}
