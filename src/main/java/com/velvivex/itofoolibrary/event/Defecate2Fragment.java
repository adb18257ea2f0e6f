package com.velvivex.itofoolibrary.event;

/** A bowel movement of the second version (DEFECATEV2): when, and a note. */
public class Defecate2Fragment extends DefecateFragment {
}
