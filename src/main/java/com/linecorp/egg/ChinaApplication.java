/*
 * Application subclass that adds nothing, so it behaves exactly like MyApplication.
 */
package com.linecorp.egg;

public class ChinaApplication extends MyApplication {}
