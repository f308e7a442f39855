/*
 * Stores a single serialized Java object in a named file under the app's data directory, with
 * methods to check for, delete, write and read that file. Each operation locks on the instance's
 * File object, so calls through the same FileManager run one at a time, though separate instances
 * for one name lock separately. Failures never throw: writes return false and reads return null.
 */
package com.pririra.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * FileManager 클래스<br> 
 * 앱 데이터 디렉터리의 파일에 객체를 직렬화하여 읽고 쓴다.<br>
 * 
 *
 */
public class FileManager {
	
	private String file_name = null;
	private File file = null;
    private String dirPath;

	
	public FileManager(Context context, String file_name) {
		this.file_name = file_name;
        // The app's own data folder, which is /data/data/<package> for the device's main user.
        this.dirPath = context.getApplicationInfo().dataDir;
		this.file = new File(dirPath, this.file_name);
	}
	
	
	/**
	 * 파일 존재여부 확인
	 * @return
	 */
	public boolean existFile() {

		if(file == null) {
		
			if(file_name == null) {
				return false;
			}
			
			file = new File(dirPath, this.file_name);
		
		}
		
		boolean result = false;
		
		synchronized (file) {
			result = file.exists();
		}
		
		return result;
	}
	
	/**
	 * 파일 삭제
	 * @return
	 */
	public boolean deleteFile() {
		
		boolean result = false;
		
		if(file == null) {
			return result;
		}
		
		synchronized (file) {
			
			if(file.exists()) {
				result = file.delete();
			}
		}
		
		return result;
	}
	
	
	/**
	 * 해당파일에 쓰기
	 * @param obj	 쓰기를 원하는 객체
	 * @return
	 */
	public boolean writeData(Object obj, boolean isAppend) {
		
		boolean result = false;
		
		if(file == null) {
			return result;
		}
		
		synchronized (file) {

			try {

				// A file that already exists counts as created; if creation fails, nothing is
				// written and false is returned.
				boolean fileCreated = true;
				if(!file.exists()) {
					fileCreated = file.createNewFile();
				}
				
				if(fileCreated) {

			        // With isAppend true, a new serialized object is added after the existing
			        // bytes. readData reads only one object from the start, so it returns the
			        // first object written, not this one.
			        FileOutputStream fos = new FileOutputStream(file,isAppend);				
					try {
						ObjectOutputStream oos = new ObjectOutputStream(fos);
		
						oos.writeObject(obj);
		
						oos.close();
						result = true;
					} finally {
						fos.close();
					}
				
				}

			} catch (Exception e) {
				return result;
			}

		}

		return result;
	}
	
	/**
	 * 파일에서 읽기
	 * @return
	 */
	public Object readData() {
		
		if(file == null) return null;
		
		Object obj = null;
		
		synchronized (file) {

			// A missing file and a stored null both give null.
			if(!file.exists()) return null;
		
			try {
		
			    FileInputStream fis = new FileInputStream(file);
			    try {
				    ObjectInputStream ois = new ObjectInputStream(fis);
					
				    obj = ois.readObject();
					
				    ois.close();
			    } finally {
				    fis.close();
			    }
			
			} catch (Exception e) {
				obj = null;
			}
	
			return obj;

		}

	}	

}
