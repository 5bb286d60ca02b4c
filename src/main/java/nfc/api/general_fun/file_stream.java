/*
 * Reads, writes, appends to, renames and deletes files under the device's external storage
 * directory, and compares dotted three-part version numbers. Most methods build paths relative to
 * Environment.getExternalStorageDirectory() joined with "/". CheckVersion and getFileFW_Version
 * concatenate FilePath directly, and readSavedData takes its argument as a path as is. The methods
 * are static and share no fields; the only common state is the class lock taken by writeText_log
 * and the GlobalVar.WriteDebug flag that gates writeText_continue. CheckVersion and
 * getFileFW_Version read the same 16-byte version field from a file header, and CheckVersion and
 * CompareVersion parse versions the same way.
 */
package nfc.api.general_fun;

import android.os.Environment;

import quaretor.wifi.comm.ParamList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import nfc.api.GlobalVar;

public class file_stream {
	
/**
 * Each line adds one entry to ModelID and one to ParamID in the same iteration, so the two lists
 * stay index-aligned. An IOException ends reading silently and returns the lines collected so far,
 * or empty lists if the file could not be opened.
 */
public static ParamList.Param_List file_get_list(String FileNM){
		
		
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot,FileNM);
		
			ParamList.Param_List getParam = new ParamList.Param_List();

	
			try {
				  BufferedReader br = new BufferedReader(new FileReader(file));
				  String line;

				  while ((line = br.readLine()) != null) {
					   
					   ArrayList<String>  nowStr = new ArrayList<String>();
					   nowStr=	Spliter_List.Spliter_Text(line, ",");
					
					 
					   getParam.ModelID.add(nowStr.get(0));
					   // Example: if Spliter_Text returns [M1, 5, 7], ModelID gets M1 and the loop
					   // below builds "5,7" for ParamID; a line with a single field yields an
					   // empty ParamID.
					   String combine_str =  "";
					   
					   
					   // everything after the first field is joined back together with commas
					   for (int i =1;i<nowStr.size();i++){
						   // The two-field case and the i == 1 case both append without a comma,
						   // so a comma goes only before the second and later remaining fields.
						   if(nowStr.size()==2)
							   combine_str = combine_str + nowStr.get(i);
						   else{
							   if (i>1)
								   combine_str = combine_str + "," + nowStr.get(i);
							   else
								   combine_str = combine_str + nowStr.get(i);
						   }
						   
					   }
					   getParam.ParamID.add(combine_str);
					    
					}
				   br.close();

			} catch (IOException e) {
			}
			
			
			
			return getParam;
		
	}
	
	
	
	public static void file_get(String FileNM){
		InputStream fIn = null;
		
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot,FileNM);
		try {
			fIn = new BufferedInputStream(new FileInputStream(file));
			byte[] InBuf = new byte[1024];

			fIn.read(InBuf);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fIn != null)
				try {
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Creates any missing directories, then replaces the file's contents because the stream is
	 * opened without append. The result is true on every path, including after a caught
	 * IOException, so a failure shows only in the printed stack trace.
	 */
	public static boolean writeText(String FilePath, String FileNM, String data) {

		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File directory = new File(sdCard.getAbsolutePath() + "/" + FilePath);
			directory.mkdirs();

			File file = new File(directory, FileNM);
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(data);

			osw.flush();
			osw.close();

		}

		catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return true;
	}
	
	/**
	 * Returns at most the first 1024 bytes, decoded with the platform default charset. trim()
	 * drops the unused zero bytes at the end of the buffer, along with any leading or trailing
	 * whitespace in the file. Returns null if the file cannot be opened or read, and the finally
	 * block closes the stream on both paths.
	 */
	public static String Read_file(String FileNM){
		
		InputStream fIn = null;

		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot,FileNM);
		
		try {
			fIn = new BufferedInputStream(new FileInputStream(file));
			
			
			byte[] InBuf = new byte[1024];
			String result = "";

			fIn.read(InBuf);
			result = new String(InBuf);
			
			return result.trim();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fIn != null)
				try {
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return null;
	}

	/**
	 * FileNM is used as a full path, not one under external storage. Lines are joined without
	 * separators, so lines "ab" and "cd" give "abcd". A missing file raises an IOException and
	 * yields an empty string, and an error mid-read returns the lines read so far.
	 */
	public static String readSavedData(String FileNM) {

		String data = "";
		
		try {
			
			File fl = new File(FileNM);
			FileInputStream fIn = new FileInputStream(fl);
			InputStreamReader isr = new InputStreamReader(fIn);
			BufferedReader buffreader = new BufferedReader(isr);

			String readString = buffreader.readLine();
			 while (readString != null) {
				   data += readString;
				   readString = buffreader.readLine();
			}
			isr.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		return data;
	}

	public static boolean writeText_continue(String FilePath,String FileNM, String data,boolean NewFile) {

		try {
			// Writes only when GlobalVar.WriteDebug is exactly "true"; otherwise the call does
			// nothing and still returns true.
			if(GlobalVar.WriteDebug.equals("true")){
				
				File sdCard = Environment.getExternalStorageDirectory();
				File directory = new File(sdCard.getAbsolutePath() + "/" + FilePath);
				directory.mkdirs();
	
				File file = new File(directory, FileNM);
				// The second argument true appends to an existing file instead of truncating it.
				FileOutputStream fOut = new FileOutputStream(file,true);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);	
				osw.write(data);
				osw.flush();
				osw.close();
			}
		}

		catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return true;
	}
	
	
	/**
	 * Because the method is static synchronized, calls lock file_stream.class, so concurrent log
	 * writes run one at a time; writeText_continue does not take that lock.
	 */
	public static synchronized boolean writeText_log(String FilePath,String FileNM, String data,boolean NewFile) {
        
		try {
			
			File sdCard = Environment.getExternalStorageDirectory();
			File directory = new File(sdCard.getAbsolutePath() + "/" + FilePath);
			directory.mkdirs();

			File file = new File(directory, FileNM);
			FileOutputStream fOut = new FileOutputStream(file,true);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);	
			osw.write(data);
			osw.flush();
			osw.close();
			
		}

		catch (Exception ioe) {
			ioe.printStackTrace();
			// A failure is recorded in Info/log.txt through writeText_continue, so it reaches disk
			// only when WriteDebug is "true".
			writeText_continue("Info","log.txt",	"file write: ," + ioe.toString() + "\n",true);
		}

		return true;
	}
	
/**
 * Appends data to each regular file directly inside the directory; subdirectories are skipped and
 * not searched. An IOException stops the loop and propagates, and files handled before it keep the
 * appended data.
 */
public static void handle_all_file(String FilePath,String data) throws IOException {
		
		
		File sdCard = Environment.getExternalStorageDirectory();
		File directory = new File(sdCard.getAbsolutePath() + "/" + FilePath);
		directory.mkdirs();
		
		FileOutputStream fOut = null;
		
		for (File file : directory.listFiles()){
			if ( file.isFile()  ) {
				fOut = new FileOutputStream(file,true);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);	
				osw.write(data);
				osw.flush();
				osw.close();
			}
			
		}
		
	}

public static void Rename_LastOne(String FilePath,String ToFileNM) throws IOException {
	
	
	File sdCard = Environment.getExternalStorageDirectory();
	File directory = new File(sdCard.getAbsolutePath() + "/" + FilePath);
	directory.mkdirs();

	File[] file = directory.listFiles();
	File to_file = new File(directory, ToFileNM);
	
	// Which entry is last follows the order listFiles returns, which java.io.File does not define,
	// and that entry may be a directory. An empty directory makes the index -1 and throws
	// ArrayIndexOutOfBoundsException.
	file[file.length-1].renameTo(to_file);

	
	
}

	
	
	/**
	 * Matches by substring, so the key "log" matches both "log1.txt" and "mylog". There is no
	 * isFile test, so a matching subdirectory makes FileOutputStream throw FileNotFoundException,
	 * which propagates and skips the remaining entries.
	 */
	public static void handle_specific_file(String FilePath,String KeyFileStr,String data) throws IOException {
	
	
	File sdCard = Environment.getExternalStorageDirectory();
	File directory = new File(sdCard.getAbsolutePath() + "/" + FilePath);
	directory.mkdirs();
	
	FileOutputStream fOut = null;
	
	for (File file : directory.listFiles()){
		if ( file.getName().indexOf(KeyFileStr) != -1  ) {
			fOut = new FileOutputStream(file,true);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);	
			osw.write(data);
			osw.flush();
			osw.close();
		}
	}
	
}
	
/**
 * Renames FromFileNM to ToFileNM inside the same directory, creating the directory first if it is
 * missing.
 */
public static void ChangeFileNM(String FilePath,String FromFileNM ,String ToFileNM) {
		
		
		File sdCard = Environment.getExternalStorageDirectory();
		File directory = new File(sdCard.getAbsolutePath() + "/" + FilePath);
		directory.mkdirs();

		
		File from_file = new File(directory, FromFileNM);
		File to_file = new File(directory, ToFileNM);
		
		from_file.renameTo(to_file);

		
		
	}

/**
 * FilePath is appended to the storage path with no separator, so it must begin with "/". A missing
 * file returns Is_2ndPhase unchanged, a read error returns true, and a version that fails to parse
 * returns false.
 */
public static boolean CheckVersion(String FilePath,String FileNM,String VersionNO,boolean Is_2ndPhase){
	    File sdCard = Environment.getExternalStorageDirectory();
		File directory = new File(sdCard.getAbsolutePath() + FilePath);
		
		File file = new File(directory, FileNM);
		
		byte[] InBuf = new byte[32];
		byte[] VersionByte = new byte[16];
		
		InputStream input;
		try {
			input = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return Is_2ndPhase;
		}

		
		try {
			
			// Reads up to 31 bytes into the 32-byte buffer, so the last byte stays zero; trim()
			// later drops this zero padding from the 16-byte field.
			input.read(InBuf, 0, InBuf.length - 1);
		
			// the version string sits in bytes 16..31 of the file header
			for (int i = 0; i < InBuf.length/2; i++ )
				VersionByte[i] = InBuf[i+16];

			
			ArrayList<Integer> File_Ver_Int = new ArrayList<Integer>();
			ArrayList<Integer> Original_Ver_Int = new ArrayList<Integer>();
			
			String Version_file = new String(VersionByte).trim();
			
			//file version
			int first_index = Version_file.indexOf(".");
			
			
			
			try{
			
			// The file version's patch is everything after the second dot. A string without two
			// dots makes substring or valueOf throw, which lands in the catch.
			File_Ver_Int.add(0, Integer.valueOf(Version_file.substring(0, first_index)));		
			int second_index = Version_file.indexOf(".",first_index+1);
			File_Ver_Int.add(1, Integer.valueOf(Version_file.substring(first_index+1, second_index)));
			File_Ver_Int.add(2, Integer.valueOf(Version_file.substring(second_index+1,Version_file.length())));
			
			//original version
			first_index = VersionNO.indexOf(".");
			Original_Ver_Int.add(0, Integer.valueOf(VersionNO.substring(0, first_index)));		
			second_index = VersionNO.indexOf(".",first_index+1);
			Original_Ver_Int.add(1, Integer.valueOf(VersionNO.substring(first_index+1, second_index)));
			// VersionNO's patch is exactly the two characters after its second dot, trimmed. So
			// "1.2.3 " and "1.2.30" parse, but "1.2.3" throws because the end index passes the
			// string length.
			Original_Ver_Int.add(2, Integer.valueOf(VersionNO.substring(second_index+1, second_index+1+2).trim()));
			
			}catch(Exception e){
				
				Is_2ndPhase =	false;
				return Is_2ndPhase;
				
				
			}
			
			// With the flag false, returns true only when the file version is newer, comparing
			// major, then minor, then patch. For example, file "2.1.0" against VersionNO "2.0.15"
			// returns true at the minor step. Every other outcome leaves the flag false, and the
			// next block is skipped.
			if (!Is_2ndPhase){
			
			if (Original_Ver_Int.get(0) < File_Ver_Int.get(0)){
				
				
				Is_2ndPhase =	true;
				return Is_2ndPhase;
				
				
			}else if(Original_Ver_Int.get(0) == File_Ver_Int.get(0)){
				
				if (Original_Ver_Int.get(1) < File_Ver_Int.get(1)){
					Is_2ndPhase =	true;
					return Is_2ndPhase;
					
				}else if(Original_Ver_Int.get(1) == File_Ver_Int.get(1)){
					
						if (Original_Ver_Int.get(2) < File_Ver_Int.get(2) ){
							
							Is_2ndPhase =	true;
							return Is_2ndPhase;
							
						}else if(Original_Ver_Int.get(2) == File_Ver_Int.get(2))
							
							Is_2ndPhase =	false;
				
				}
				
				
				}
			}
			
			
			
			
			// With the flag true on entry, every branch clears it except one: equal major and
			// minor with VersionNO's patch above the file's. For example, VersionNO "1.4.12"
			// against file "1.4.9" returns true.
			if (Is_2ndPhase){
				
				
				if (Original_Ver_Int.get(0) < File_Ver_Int.get(0)){
					Is_2ndPhase =	false;
					
					
				}else if(Original_Ver_Int.get(0) ==  File_Ver_Int.get(0)){
					
					if (Original_Ver_Int.get(1) < File_Ver_Int.get(1)){
						Is_2ndPhase =	false;
						
					}else if(Original_Ver_Int.get(1) == File_Ver_Int.get(1)){
						
							if (Original_Ver_Int.get(2) < File_Ver_Int.get(2) ){
								
								Is_2ndPhase =	false;
								
							}else if(Original_Ver_Int.get(2) == File_Ver_Int.get(2))
								
								Is_2ndPhase =	false;
					
					}else
						Is_2ndPhase =	false;
					
					
					}
				else
					Is_2ndPhase =	false;
				
							
				}
			
		} catch (IOException e) {
			e.printStackTrace();
		   	Is_2ndPhase =	true;
		}
		
		
		return 	  Is_2ndPhase;
	   }
	
	
/**
 * Returns true only when firstV is newer than secondV, comparing major, minor, then patch, so
 * equal versions give false; "1.3.2" against "1.2.10" is true at the minor step. AlwaysDownLoad is
 * returned unchanged only when parsing fails, and secondV's patch is the two characters after its
 * second dot, as in CheckVersion.
 */
public static boolean CompareVersion(String firstV,String secondV,boolean AlwaysDownLoad){
	
	ArrayList<Integer> File_Ver_Int = new ArrayList<Integer>();
	ArrayList<Integer> Original_Ver_Int = new ArrayList<Integer>();
	
	
	
	
	try{
	int first_index = firstV.indexOf(".");
	File_Ver_Int.add(0, Integer.valueOf(firstV.substring(0, first_index)));		
	int second_index = firstV.indexOf(".",first_index+1);
	File_Ver_Int.add(1, Integer.valueOf(firstV.substring(first_index+1, second_index)));
	File_Ver_Int.add(2, Integer.valueOf(firstV.substring(second_index+1,firstV.length())));
	
	//original version
	first_index = secondV.indexOf(".");
	Original_Ver_Int.add(0, Integer.valueOf(secondV.substring(0, first_index)));		
	second_index = secondV.indexOf(".",first_index+1);
	Original_Ver_Int.add(1, Integer.valueOf(secondV.substring(first_index+1, second_index)));
	Original_Ver_Int.add(2, Integer.valueOf(secondV.substring(second_index+1, second_index+1+2).trim()));
	
	}catch(Exception e){
	


		return  AlwaysDownLoad;
		
		
	}
	
	
	
	if (Original_Ver_Int.get(0) < File_Ver_Int.get(0)){
		
		
		AlwaysDownLoad =	true;
		
		
	}else if(Original_Ver_Int.get(0) == File_Ver_Int.get(0)){
		
		if (Original_Ver_Int.get(1) < File_Ver_Int.get(1)){
			AlwaysDownLoad =	true;
			
		}else if(Original_Ver_Int.get(1) == File_Ver_Int.get(1)){
			
				if (Original_Ver_Int.get(2) < File_Ver_Int.get(2) ){
					
					AlwaysDownLoad =	true;
					
				}else
					
					AlwaysDownLoad =	false;
		
		}else
			AlwaysDownLoad =	false;
		
		
		}
	
	else
		AlwaysDownLoad =	false;
	

	
	
	return AlwaysDownLoad	;
	
	
	
	
}

	/**
	 * Returns File.delete's result, which is false when nothing exists at the path or when it is a
	 * non-empty directory.
	 */
	public static boolean DeleteFile(String FileNM) throws IOException{
		
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + FileNM);
		boolean deleted = file.delete();

	return deleted;
	}
	
	
	/**
	 * Deletes only the folder's direct children and leaves the folder itself. A child directory
	 * that still has contents is not removed, and a path that is not a directory does nothing.
	 */
	public static void DeleteFolder(String FolderNM) throws IOException{
		
		File dir = new File(Environment.getExternalStorageDirectory()  + "/" + FolderNM);
		 if (dir.isDirectory()) { 
		        String[] children = dir.list(); 
		        for (int i = 0; i < children.length; i++) { 
		            new File(dir, children[i]).delete(); 
		        } 
		    }
	}
	
    /**
     * Returns true for either a file or a directory at the path under external storage.
     */
    public static boolean FileExist(String FilePath){
    	
    	
    	
    	File sdCard = Environment.getExternalStorageDirectory();
		File file = new File(sdCard.getAbsolutePath() + "/" + FilePath);	    	
		return file.exists();
    	
    	
    }
    
    /**
     * Reads the same 16-byte header field as CheckVersion, and FilePath again needs a leading "/".
     * Returns an empty string when the file is missing or the read fails, otherwise the trimmed
     * field text.
     */
    public static String getFileFW_Version(String FilePath,String FileNM){
    	
    	String result = "";
    	File sdCard = Environment.getExternalStorageDirectory();
		File directory = new File(sdCard.getAbsolutePath() + FilePath);
		
		File file = new File(directory, FileNM);
		
		byte[] InBuf = new byte[32];
		byte[] VersionByte = new byte[16];
		
		InputStream input;
		try {
			input = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return result;
		}

		
		try {
			
			
			input.read(InBuf, 0, InBuf.length - 1);
		
			// the version string sits in bytes 16..31 of the file header
			for (int i = 0; i < InBuf.length/2; i++ )
				VersionByte[i] = InBuf[i+16];
			
			String Version_file = new String(VersionByte).trim();
			
			result = Version_file;
			
		}catch(Exception e){
			
		}
		
		
		
		
		return result;
    }
	
	
}
