package com.cydario.lecturevideos;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SharedMemory;
import android.system.OsConstants;

import java.nio.ByteBuffer;

/*
 * Shared memory buffer, bound either through SharedMemory (API 29 and later)
 * or through a ParcelFileDescriptor, with native routines copying bitmaps in and out.
 */
public class AShMem {
	private static final String TAG = "LectureVideos";
	private static final boolean log = false;

	static { System.loadLibrary("util"); }

	/** Closes any present shared memory **/
	private static void closeSharedMemory() {
		// SharedMemory exists only from API 29 on, so below that nothing is closed here. Any error
		// is swallowed, so this never throws.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
			try {
				SharedMemory sharedMemory = getashmemsharedmemory();
				if ( sharedMemory != null ) {
					ByteBuffer byteBuffer = getashmembytebuffer();
					if ( byteBuffer != null ) {
						// The mapped buffer is unmapped before its SharedMemory is closed.
						SharedMemory.unmap(byteBuffer);
						if (log) { android.util.Log.i(TAG, "SharedMemory.unmap(byteBuffer);"); }
					}
					sharedMemory.close();
				}
			} catch ( Exception|Error ex ) { }
		}
	}

	/** Closes any present native file descriptors **/
	private static void closeFileDescriptor() {
		try {
			ParcelFileDescriptor fileDescriptor = getashmemfiledescriptor();
			if ( fileDescriptor != null ) {
				fileDescriptor.close();
			}
		} catch ( Exception|Error ex ) { }
	}

	/** Bind SharedMemory with the native shared memory management data structure **/
	public static synchronized boolean bind(SharedMemory sharedMemory) {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
			// Any earlier binding is released and the native state cleared before the new region
			// is mapped, so only one region is bound at a time.
			closeSharedMemory();
			clearashmem();
			try {
				int amount = sharedMemory.getSize();
				ByteBuffer byteBuffer = sharedMemory.map( 
						( OsConstants.PROT_READ | OsConstants.PROT_WRITE )/*read and write*/,
						0/*offset in shared memory*/, 
						amount);
				// Only a direct buffer is handed to the native side; a heap buffer is rejected.
				if( 
						( byteBuffer != null ) && 
						( byteBuffer.isDirect() ) && 
						( initashmem(sharedMemory, amount, byteBuffer)) )
				{
					if (log) { android.util.Log.i(TAG, "AShMem bound"); }
					return true;
				}
				else {
					if (log) { android.util.Log.i(TAG, "AShMem unavailable"); }
					// On failure both the mapping and the SharedMemory passed in are closed. The
					// caller's object is unusable afterwards whether binding succeeds or not.
					if ( byteBuffer != null ) SharedMemory.unmap(byteBuffer);
					sharedMemory.close();
					
				}
			}
			catch (Exception|Error ex) { }
			// Reached after a failure or an exception; the native state is cleared again. Below
			// API 29 the method returns false without touching anything.
			clearashmem();
		}
		return false;
	}

	/** Bind ParcelFileDescriptor with the native shared memory management data structure **/
	public static synchronized boolean bind(ParcelFileDescriptor parcelFileDescriptor) {
		// Any previously bound descriptor is closed first.
		closeFileDescriptor();
		try {if (
				bindashmem(parcelFileDescriptor, 
					parcelFileDescriptor.getFd())
		) {
			if (log) { android.util.Log.i(TAG, "FileDescriptor bound: " + String.valueOf(parcelFileDescriptor.getFd())); }
			return true;
		} else {
			if (log) { android.util.Log.i(TAG, "FileDescriptor unavailable"); }
			// A descriptor that fails to bind is closed here, so the caller gives up ownership in
			// both cases.
			parcelFileDescriptor.close();
		} } catch (Exception|Error ex) { }
		unbindashmem();
		return false;
	}

	    /**
	     * Unbind SharedMemory
	     * @return success
	     */
	public static synchronized boolean unbind() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
			// From API 29 on the native side reports which kind of binding is active. Below 29
			// only the file descriptor path exists.
			if ( !isashmemlegacy() ) {
				closeSharedMemory();
				return clearashmem();
			}
		}
		/* legacy file descriptor binding */
		closeFileDescriptor();
		return unbindashmem();
	}
	  
	/**
	 * Copies a Bitmap to the shared memory.
	 * @param bitmap copy from
	 * @param fillUpTo size parameter passed to the native copy
	 * @return success
	 */
	public static synchronized boolean copyBitmap2AShMem(Bitmap bitmap, int fillUpTo) {
		// All copies are synchronized with bind and unbind, so the region cannot be released in
		// the middle of a copy.
		return bitmap2ashmem(bitmap, fillUpTo);
	}

	/**
	 * Copies the shared memory to a Bitmap.
	 * @param bitmap copy to
	 * @param fillUpTo size parameter passed to the native copy
	 * @return success
	 */
	public static synchronized boolean copyAShMem2Bitmap(Bitmap bitmap, int fillUpTo) {
		return ashmem2bitmap(bitmap, fillUpTo);
	}

	/**
	 * Copies a bitmap byte array to the shared memory.
	 * @param bitmap
	 * @param fillUpTo
	 * @return success
	 */
	public static synchronized boolean copyBitmap2AShMem(byte[] bitmap, int fillUpTo) {
		return bitmaparray2ashmem(bitmap, fillUpTo);
	}

	/**
	 * Copies the shared memory to a bitmap byte array.
	 * @param bitmap
	 * @param fillUpTo
	 * @return success
	 */
	public static synchronized boolean copyAShMem2Bitmap(byte[] bitmap, int fillUpTo) {	
		return ashmem2bitmaparray(bitmap, fillUpTo);
	}

	private static native boolean bitmap2ashmem(Bitmap bitmap, int fillUpTo);
	private static native boolean ashmem2bitmap(Bitmap bitmap, int fillUpTo);
	private static native boolean bitmaparray2ashmem(byte[] bitmap, int fillUpTo);
	private static native boolean ashmem2bitmaparray(byte[] bitmap, int fillUpTo);
	private static native ByteBuffer getashmembytebuffer();
	private static native boolean initashmem(SharedMemory sharedMem, int size, ByteBuffer byteBuffer);
	private static native SharedMemory getashmemsharedmemory();
	private static native boolean clearashmem();       
	private static native ParcelFileDescriptor getashmemfiledescriptor();
	private static native boolean bindashmem(ParcelFileDescriptor parcelFileDescriptor, int fileDescriptor);
	private static native boolean unbindashmem();
	private static native boolean isashmemlegacy();
}
