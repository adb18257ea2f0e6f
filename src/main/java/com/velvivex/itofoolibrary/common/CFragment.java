package com.velvivex.itofoolibrary.common;

/**
 * A fragment shown inside another screen's layout (a child fragment). Unlike ZFragment it is not
 * on the activity's stack and leaves the title bar to the screen that holds it.
 */
public class CFragment extends BaseFragment
{
}
