package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

/**
 * Holds the reference to the current in flight {@link ServiceInvokeEvent}.
 * <p/>
 * Useful to retrieve the event being processed with the local thread.
 *
 */
public class ServiceInvokeEventHolder {

  /**
   * Each thread sees only the event it set itself; get returns null on a thread that set none.
   */
  private static ThreadLocal<ServiceInvokeEvent> currentEvent = null;

  static {
    currentEvent = new ThreadLocal<ServiceInvokeEvent>();
  }

  /**
   * Get the current in flight event of this thread.
   *
   * @return current in flight {@link ServiceInvokeEvent}
   */
  public static ServiceInvokeEvent getCurrentServiceInvokeEvent() {
    return (currentEvent.get());
  }

  /**
   * Set the current in flight event being serviced.
   *
   * @param inEvt
   *            current in flight {@link ServiceInvokeEvent}
   */
  public static void setCurrentServiceInvokeEvent(ServiceInvokeEvent inEvt) {
    currentEvent.set(inEvt);
  }

  /** Remove the current invoke event from thread local. */
  public static void removeCurrentServiceInvokeEvent() {
    // Call this once processing ends, otherwise a pooled thread's next task still sees the old
    // event.
    currentEvent.remove();
  }
}
