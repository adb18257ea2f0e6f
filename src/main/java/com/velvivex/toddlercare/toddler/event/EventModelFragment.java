/*
 * Subclass of EventBaseFragment that adds no members of its own.
 */
package com.velvivex.toddlercare.toddler.event;

public class EventModelFragment extends EventBaseFragment {

}
