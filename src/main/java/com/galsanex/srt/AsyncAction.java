/*
 * Runs one plugin action by name, for use on another thread. run() finds the owner's public method
 * taking (JSONArray, CallbackContext) and invokes it with the stored arguments.
 */
package com.galsanex.srt;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

import java.lang.reflect.Method;

class AsyncAction implements Runnable {
  SrtPlugin owner;
  String action;
  JSONArray args;
  CallbackContext callbackContext;

  AsyncAction(SrtPlugin owner, String action, JSONArray args, CallbackContext callbackContext) {
    this.owner = owner;
    this.action = action;
    this.args = args;
    this.callbackContext = callbackContext;
  }

  @Override
  public void run() {
    try {
      // Execute the action thru reflection (dinamic linking)
      Method method = owner.getClass().getMethod(action, JSONArray.class, CallbackContext.class);
      method.invoke(owner, args, callbackContext);
    } catch (Exception e) {
      // A missing method, or an exception thrown inside it, ends here and is reported as an error
      // through the callback.
      callbackContext.error(e.getLocalizedMessage());
      e.printStackTrace();
    }
  }
}
