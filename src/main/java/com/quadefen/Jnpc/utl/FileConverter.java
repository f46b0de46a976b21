/*
 * Turns the properties text held in m_strText into a scrambled byte form and back by XORing every
 * byte with KEY, so the one convert step both scrambles and unscrambles. ReadBinFile and
 * ReadInputStream fill the text: the first unscrambles a file, and the second takes the stream as
 * plain text. getBinString and Write2BinaryFile produce the scrambled form.
 */
package com.quadefen.Jnpc.utl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// ./config holds the properties text scrambled: each byte XORed with a 7-bit key,
// so that the binary form stays within 0..127 and survives a String round trip
public class FileConverter
{
	static final int KEY = 0x5A;

	String m_strText = "";

	public boolean ReadBinFile(String fileName) throws IOException
	{
		File f = new File(fileName);
		// A missing file returns false and leaves m_strText as it was.
		if( !f.exists() )
			return false;
		FileInputStream in = new FileInputStream(f);
		try {
			m_strText = convert(readAll(in));
		} finally {
			in.close();
		}
		return true;
	}

	public void ReadInputStream(InputStream in) throws IOException
	{
		m_strText = new String(readAll(in), "ISO-8859-1");
		// ConfigHandler.LoadConfig loads the same stream again
		if( in.markSupported() )
			in.reset();
	}

	public void Write2BinaryFile(String fileName) throws IOException
	{
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			out.write(getBinString().getBytes("ISO-8859-1"));
		} finally {
			out.close();
		}
	}

	public String getTextString()
	{
		return m_strText;
	}

	public String getBinString()
	{
		try {
			// convert overwrites the array it is given, so it gets the fresh copy that getBytes
			// returns.
			return convert(m_strText.getBytes("ISO-8859-1"));
		} catch (IOException e) {
			return "";
		}
	}

	static String convert(byte[] data) throws IOException
	{
		for( int i = 0; i < data.length; i++ )
			data[i] = (byte)(data[i] ^ KEY);
		return new String(data, "ISO-8859-1");
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while( (n = in.read(buf)) != -1 )
			bo.write(buf, 0, n);
		return bo.toByteArray();
	}
}
