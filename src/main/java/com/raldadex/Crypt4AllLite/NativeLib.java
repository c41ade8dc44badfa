/*
 * Java bindings to the native aescrypt library, loaded when the class initializes.
 */
package com.raldadex.Crypt4AllLite;

public class NativeLib {

	static {
		System.loadLibrary("aescrypt");
	}
	
	public native int AESFile(String runMode, String token, String password, String inputPath, String outputPath, String deleteFlag);
	public native int ZeroFile(String fsInput);

	/**
	 * Ignores its argument.
	 */
	public String getPackageName(String str)
	{
		return CommonClass.PACKAGE_NAME; 
	}
}
