/*
 * Writes to android.util.Log under one fixed tag and prefixes each message with the calling thread
 * and source location. Everyone shares the single instance that getLogger returns. Each level
 * method first checks logFlag and the public logLevel threshold, then asks getFunctionName for the
 * caller's stack frame to build the prefix.
 */
package com.braravel.until;

import android.util.Log;

public class Logger{

	private static final String tag="passworld";

	/**
	 * Messages with a priority below this threshold are dropped; e.g. setting it to Log.WARN makes
	 * v, d and i return early while w and e still log.
	 */
	public static int logLevel=Log.VERBOSE;
	private static  boolean logFlag=true;
	private static Logger logger=new Logger();
	public static Logger getLogger(){

		return logger;
	}
	private Logger(){};
	/**
	 * Walks the current stack from the top and returns the first frame that is not native, not in
	 * Thread and not in Logger, formatted as "[ thread: File.java:line ]"; returns null if every
	 * frame is skipped.
	 */
	private String getFunctionName(){
		String functionName = null;
		
		StackTraceElement stackTraces[]=Thread.currentThread().getStackTrace();
		if(stackTraces!=null){
			for(StackTraceElement stackTraceElement :stackTraces){
				if(stackTraceElement.isNativeMethod()){
					continue;
				}
				if(stackTraceElement.getClassName().equals(Thread.class.getName())){
					continue;
				}
				// Skipping this class passes over both getFunctionName and the level method that
				// called it, so the frame found is the code that called the logger; a logging
				// wrapper in another class would be reported in place of its own caller.
				if(stackTraceElement.getClassName().equals(this.getClass().getName())){
					continue;
				}
				functionName="[ "+Thread.currentThread().getName()+": "+
						stackTraceElement.getFileName()+":"+
						stackTraceElement.getLineNumber()+" ]";
				return functionName;
			}
		}
		return functionName;
	}
	public void i(String msg){
		// Each level method opens with this check, using its own priority.
		if(!logFlag||logLevel>Log.INFO){
			return;
		}
		String finalLog=null;
		String name=getFunctionName();
		// Falls back to the bare message when no caller frame was found.
		if(name!=null){
			finalLog=name+" - "+msg;
			Log.i(tag,finalLog);
		}else {
			
			Log.i(tag, msg);
		}
		
	}
	public void i(String msg,Throwable throwable){
		if(!logFlag||logLevel>Log.INFO){
			return;
		}
		String finalLog=null;
		String name=getFunctionName();
		if(name!=null){
			finalLog=name+" - "+msg;
			Log.i(tag,finalLog,throwable);	
		}else {
			
			Log.i(tag, msg,throwable);
		}
	}
	public void v(String msg){
		if(!logFlag||logLevel>Log.VERBOSE){
			return;
		}
		String finalLog=null;
		String name=getFunctionName();
		if(name!=null){
			finalLog=name+" - "+msg;
			Log.v(tag,finalLog);
		}else {
			
			Log.v(tag, msg);
		}
		
	}
	public void v(String msg,Throwable throwable){
		if(!logFlag||logLevel>Log.VERBOSE){
			return;
		}
		String finalLog=null;
		String name=getFunctionName();
		if(name!=null){
			finalLog=name+" - "+msg;
			Log.v(tag,finalLog,throwable);	
		}else {
			
			Log.v(tag, msg,throwable);
		}
	}
	public void w(String msg){
		if(!logFlag||logLevel>Log.WARN){
			return;
		}
		String finalLog=null;
		String name=getFunctionName();
		if(name!=null){
			finalLog=name+" - "+msg;
			Log.w(tag,finalLog);
		}else {
			
			Log.w(tag, msg);
		}
  
	}
	public void w(String msg,Throwable throwable){
		if(!logFlag||logLevel>Log.WARN){
			return;
		}
		String finalLog=null;
		String name=getFunctionName();
		if(name!=null){
			finalLog=name+" - "+msg;
			Log.w(tag,finalLog,throwable);	
		}else {
			
			Log.w(tag, msg,throwable);
		}
     }
	public void e(String msg){
		if(!logFlag||logLevel>Log.ERROR){
			return;
		}
		String finalLog=null;
		String name=getFunctionName();
		if(name!=null){
			finalLog=name+" - "+msg;
			Log.e(tag,finalLog);
		}else {
			
			Log.e(tag, msg);
		}

	}
	public void e(String msg,Throwable throwable){
		if(!logFlag||logLevel>Log.ERROR){
			return;
		}
		String finalLog=null;
		String name=getFunctionName();
		if(name!=null){		
			finalLog=name+" - "+msg;
			Log.e(tag,finalLog,throwable);	
		}else {
			
			Log.e(tag, msg,throwable);
		}
	}
	public void e(Throwable throwable){
		if(!logFlag||logLevel>Log.ERROR){
			return;
		}
		// This overload adds no caller prefix and logs a fixed message text with the throwable.
		Log.e(tag,"error",throwable);
	}
	public void d(String msg){
		if(!logFlag||logLevel>Log.DEBUG){
			return;
		}
		String finalLog=null;
		String name=getFunctionName();
		if(name!=null){
			finalLog=name+" - "+msg;
			Log.d(tag,finalLog);
		}else {
			
			Log.d(tag, msg);
		}
		
	}
	public void d(String msg,Throwable throwable){
		if(!logFlag||logLevel>Log.DEBUG){
			return;
		}
		String finalLog=null;
		String name=getFunctionName();
		if(name!=null){
			finalLog=name+" - "+msg;
			Log.d(tag,finalLog,throwable);	
		}else {
			
			Log.d(tag, msg,throwable);
		}
	}
}
