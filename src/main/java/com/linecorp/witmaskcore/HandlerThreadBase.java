/*
 * Runs a thread with a Looper that builds one T through T's no-argument constructor, then lets
 * other threads block until that attempt is over. startSync starts the thread and waits, and
 * mReadyFence guards mReady across the two threads.
 */
package com.linecorp.witmaskcore;

import android.os.Looper;

import java.lang.reflect.ParameterizedType;

public class HandlerThreadBase<T> extends Thread {
    private Object mReadyFence = new Object();
    private boolean mReady;
	private boolean mRunning;

	public T mHandler;
	
	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		Looper.prepare();

        synchronized (mReadyFence) {
    		try {
    			// Works only when a subclass directly extends this class with a concrete class as
    			// its type argument; any failure is printed, mHandler stays null and Looper.loop
    			// is skipped.
    			mHandler = (T)((Class<?>)((ParameterizedType) getClass().getGenericSuperclass())
    		                    .getActualTypeArguments()[0]).newInstance();		
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    
    		mReady = true;
            mReadyFence.notifyAll();
        }
        
        if (mHandler != null)   
        	Looper.loop();
		
        synchronized (mReadyFence) {
			mRunning = false;
			mReady = false;
        }
	}

	
    public void waitHandler() {
    	synchronized (mReadyFence) {
	        while (!mReady) {
	            try {
	            	mReadyFence.wait();
	            } catch (InterruptedException ie) {
	                /* not expected */
	            }
	        }
    	}
    }

    public void startSync() {
		start();
		waitHandler();
    }
}
