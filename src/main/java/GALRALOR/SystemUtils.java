/*
 * Helpers that read small system files and command output, dump CPU details, convert bytes and
 * test for root indicators. The file and process readers report failure through -1 or "" rather
 * than exceptions.
 */
package GALRALOR;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Scanner;

public class SystemUtils {
	public static final String	TAG = "SystemUtils";

	/**
	 * Copies the highest set bit into every lower bit with shifts of 1, 2, 4, 8 and 16, then adds
	 * one: 5 becomes 4, then 7, then 8, while 8 becomes 7, stays 7 and returns 8.
	 */
	public int	Next_Highest_Pow2(int _t)
 {
    _t--;
    for (int i = 1; i < 32; i <<= 1)
    {
        _t = _t | (_t >> i);
    }
    return _t + 1;
 }

public int readSystemFileAsInt(final String pSystemFile) throws Exception {

	int result=-1;
	try {
		
		RandomAccessFile reader = new RandomAccessFile(pSystemFile, "r");
		String line = reader.readLine();
		reader.close();
		// A missing file or a null or non-numeric first line throws here and yields -1.
		result =  Integer.parseInt(line);
	}
	catch (Exception e) {
		result = -1;
	}
	return result;
  }

/**
 * First line of the file, or the literal "" on any failure (callers test it with "".equals).
 */
public String readSystemFileAsString(final String pSystemFile) {
	try {
		RandomAccessFile reader = new RandomAccessFile(pSystemFile, "r");
		String line = reader.readLine();
		reader.close();
		if (line != null)
			return line;
	}
	catch (Exception e) {
	}
	return "";
  }

/**
 * The little-endian 32-bit int at offset in buf.
 */
public int ByteToInt(byte[] buf, int offset) {
	// Masking with 0xFF stops negative bytes from sign-extending; bytes 0x01, 0x02, 0x00, 0x00
	// give 0x0201, which is 513.
	return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8) | ((buf[offset + 2] & 0xFF) << 16) | ((buf[offset + 3] & 0xFF) << 24);
  }

public int readSystemFileAsInt2(final String pSystemFile) throws Exception {

	int result=-1;
	Process process = null;
	try {

		ProcessBuilder cmd;
		// Reads the file through a cat subprocess instead of opening it directly; any failure
		// returns -1.
		cmd = new ProcessBuilder("/system/bin/cat", pSystemFile);

		process = cmd.start();
		InputStream in = process.getInputStream();
		String value = readFully(in);
		return Integer.parseInt(value);
	}
	catch (Exception e) {
		result = -1;
	}
	finally {
		// The process is destroyed even after the successful return inside the try.
		if (process != null)
			process.destroy();
	}
	return result;
  }

public String readFully(InputStream pInputStream)  throws IOException {
	StringBuilder sb = new StringBuilder();
	Scanner scanner = new Scanner(pInputStream);

	// Lines are joined with no separator, so output "12" and "34" on two lines becomes "1234".
	while (scanner.hasNextLine()) {
		sb.append(scanner.nextLine());
	}
	return sb.toString();
}

public  String get_cpu_info() {
   StringBuffer sb = new StringBuffer();
   sb.append("abi : ").append(Build.CPU_ABI).append("\n");
   sb.append("abi2 : ").append(Build.CPU_ABI2).append("\n");
   // Without /proc/cpuinfo only the two ABI lines are returned; an IOException keeps whatever
   // lines were already read.
   if(new File("/proc/cpuinfo").exists()) {
   try {
       BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
       String aLine;
       while ((aLine = br.readLine()) != null) {
           sb.append(aLine + "\n");
       }
       br.close();
   } catch(IOException e) {
         e.printStackTrace();
   }
   }
   return sb.toString();
}

private static boolean canExecute( final String filename )
{
	Process proc = null;
	try
		{
		// Success means only that the process started; it is destroyed at once and never awaited.
		proc = Runtime.getRuntime().exec( filename );
		return true;
		}
	catch ( Exception ex )
		{
		return false;
		}
	finally
		{
		if ( proc != null )
			{
			try
				{
				proc.destroy();
				}
			catch ( Exception ign )
				{
				}
			}
		}
}

/**
 * Checks three indicators in order and returns true at the first hit: test-keys in the build tags,
 * the Superuser.apk file, then whether su can be started.
 */
public boolean isDeviceRooted()
{
	final String tags = Build.TAGS;
	if ( tags != null && tags.contains( "test-keys" ) )
		{
		return true;
		}

	try
		{
		final File superUser = new File( "/system/app/Superuser.apk" );
		if ( superUser.exists() )
			{
			return true;
			}
		}
	catch ( Throwable ign )
		{		//Ignore
		}

	if ( canExecute( "su" ) )
		{
		return true;
		}

	return false;
}

public String convertStreamToString(InputStream is) throws IOException {
    if (is != null) {
        Writer writer = new StringWriter();

        // Decodes the stream as UTF-8 in 1024-char chunks; the stream is closed in finally, and a
        // null stream yields "".
        char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
        return writer.toString();
    } else {        
        return "";
    }
}

}
