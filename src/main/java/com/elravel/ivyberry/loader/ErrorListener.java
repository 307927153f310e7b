/*
 * Callback that Task.run uses to report exceptions thrown by doWork.
 */
package com.elravel.ivyberry.loader;

public interface ErrorListener {
  void onError(Exception err);
}
