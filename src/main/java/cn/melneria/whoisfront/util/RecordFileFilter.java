/*
 * Accepts only non-directory files whose name ends with the given text when extension is true, or
 * starts with it when false; for example (".zip", true) accepts a.zip and ("rec_", false) accepts
 * rec_1.txt.
 */
package cn.melneria.whoisfront.util;

import java.io.File;
import java.io.FileFilter;

public class RecordFileFilter implements FileFilter {

	private String prefix;
	private boolean extension;
	
	public RecordFileFilter( String pPrefix , boolean pExtension)
	{
		this.prefix = pPrefix;
		this.extension = pExtension;
	}
	
	/**
	 * 实现文件过滤，需要过滤的是文件。
	 * @see java.io.FileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept(File file) {
		if (file.isDirectory())
		{
			return false;
		}
		String name = file.getName();
		if ( extension )
		{
			if( name.endsWith(prefix) )
			{
				return true;
			}else{
			    return false;
			}
		}else{
            if( name.startsWith(prefix) )
            {
                return true;
            }else{
                return false;
            }			
		}
	}

}
