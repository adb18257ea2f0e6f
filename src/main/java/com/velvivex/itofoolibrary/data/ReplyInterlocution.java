/*
 * Plain holder of a replying user's id and identity number.
 */
package com.velvivex.itofoolibrary.data;

/**
 * A reply to an interlocution topic: who wrote it and with which identity.
 */
public class ReplyInterlocution
{
	public int user;
	public int identity;
}
