package com.velvivex.itofoolibrary.event;

/** A try on the potty: when, and a note. */
public class PottyTrainingFragment extends DefecateFragment {
}
