/*
 * The constant names travel as strings, both in fragment arguments and in the query's "type"
 * parameter.
 */
package com.velvivex.itofoolibrary.interlocution;

/**
 * Which topics a topic list counts and shows.
 */
public enum TopicCountType
{
	TOPIC_COUNT_TYPE_ALL,
	TOPIC_COUNT_TYPE_BABY,
	TOPIC_COUNT_TYPE_UNREAD,
	TOPIC_COUNT_TYPE_VERIFIED
}
