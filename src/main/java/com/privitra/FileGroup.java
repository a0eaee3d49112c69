/*
 * Tracks the file entries of one group and the zip stream they are written into. Each entry keeps
 * its list position in index. finishEntry marks an entry written and closes the zip once
 * finishedCount equals the entry count, returning true at that point. dispose closes the zip and
 * deletes the temp file, and reset also empties the list.
 */
package com.privitra;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipOutputStream;

public final class FileGroup{
	public List<FileDescriptor> entries=new ArrayList<FileDescriptor>();
	
	int finishedCount=0;
	
	public ZipOutputStream zipStream;
	public String tempPath;
	
	public final FileDescriptor getEntry(int i){
		return entries.get(i);
	}
	
	public final FileDescriptor findById(int streamId){
		Iterator<FileDescriptor> i=entries.iterator();
		FileDescriptor v;
		
		while (i.hasNext()){
			v=i.next();
			if(streamId==v.id)return v;
		}
		
		return null;
	}
	
	/**
	 * The first entry, in list order, not yet finished in the zip; null when all are.
	 */
	public final FileDescriptor findFirstNotWritten(){
		for(FileDescriptor v:entries){
			if(!v.written)return v;
		}
		return null;
	}
	
	/**
	 * With checkFolder set, an entry inside a folder first gets a folder entry (attributes 16) for
	 * its direct parent if none exists; e.g. "a\b\c.txt" adds "a\b" before itself. The recursive
	 * call passes false, so only that one level is added.
	 */
	public final void addEntry(FileDescriptor v,boolean checkFolder){
		if(checkFolder){
			int pos=v.path.lastIndexOf('\\');
			if(pos>0){
				String folderPath=v.path.substring(0, pos);
		
				boolean found=false;
				int i=0;
				int size=entries.size();
				
				for(;i<size;i++){
					if(entries.get(i).attributes==16 
							&& folderPath.equals(entries.get(i).path)){
						found=true;
						break;
					}
				}
				
				if(!found){
					FileDescriptor folder=new FileDescriptor();
					folder.mode=16452;
					folder.attributes=16;
					folder.size=0;
					folder.path=folderPath;
					addEntry(folder,false);
				}
			}
		}
		
		v.index=entries.size();
		entries.add(v);
	}
	
	public final void dispose(){
		
		if(zipStream!=null){
			try {
				zipStream.close();
			} catch (IOException e) {

			}
		}
		
		if(tempPath!=null){
			File f=new File(tempPath);
			if(f.exists())f.delete();
		}
	}
	
	public final void reset(){
		entries.clear();
		finishedCount=0;
		
		dispose();
	}
	
	final boolean finishEntry(FileDescriptor descriptor) throws IOException {
		zipStream.closeEntry();
		
		descriptor.written=true;
		
		finishedCount++;
		if (finishedCount == entries.size()) {
			zipStream.close();
			
			return true;
		}
		
		return false;
	}
}
