package com.velvivex.itofoolibrary.event;

/** A reminder to the guardians: when, and its text. */
public class IntimateReminderFragment extends DefecateFragment {
}
