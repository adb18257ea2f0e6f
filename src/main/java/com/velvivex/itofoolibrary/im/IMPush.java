/*
 * Carries only the group id, the one thing a push delegate can read from it.
 */
package com.velvivex.itofoolibrary.im;

/**
 * News of a group that the user has not read yet, as GroupList hands it to its push delegates.
 */
public interface IMPush
{
	String getGroupId();
}
