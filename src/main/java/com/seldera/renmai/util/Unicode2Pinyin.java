/*
 * Converts a string to pinyin one character at a time, using a table loaded on first use from the
 * UnicodeToPinYin.dat asset through the application instance. Each row holds a two-byte character
 * code, high byte first, followed by ASCII pinyin bytes. getPinyin binary-searches the rows, so
 * they must be sorted by that code. It appends the letters of a matching row, or the original
 * character when no row matches.
 */
package com.seldera.renmai.util;

import android.content.Context;

import com.seldera.renmai.RenMaiApplicataion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 该类实现从Unicode到拼音的转化
 */
public class Unicode2Pinyin {

	private static byte[][] mUnicodePinyinList;

	/**
	 * 将Unicode字符串转换成拼音，并返回
	 * 
	 * @param str
	 *            UNICODE编码字符串
	 * @return 对应的拼音
	 */

	public static String getPinyin(String str) {
		byte[] tempBuffer = null;
		if (mUnicodePinyinList == null) {
			try {
				Initial();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < str.length(); i++) {
			int high;
			int iFirst = 0;
			int iMid = 0;
			int iLast = mUnicodePinyinList.length - 1;
			char wMid = 0;
			char wComp = str.charAt(i);
			byte[] foundPinyin = null;
			while (iFirst <= iLast) {
				iMid = (iFirst + iLast) / 2;
				byte[] data = mUnicodePinyinList[iMid];

				if (data == null) {
					UmsLog.info("DATA", "iMid = " + iMid);
				}

				// Bytes are signed, so 256 is added to negatives to get 0 to 255; byte -64 becomes
				// 192. The code is high << 8 plus low, so high 1 and low 2 give 258.
				int low = data[1];
				int uper = data[0];
				if (low < 0)
					low = 256 + low;
				if(uper < 0)
					uper = 256 + uper;
				high = uper << 8;
				wMid = (char) (high + low);
				if (wMid == wComp) {
					foundPinyin = mUnicodePinyinList[iMid];
					break;
				} else if (wMid > wComp) {
					iLast = iMid - 1;
				} else {
					iFirst = iMid + 1;
				}
			}
			// Copies the row without its two code bytes: a row of 2 code bytes and 4 letters
			// yields 4 pinyin bytes.
			if (wComp == wMid) {
				tempBuffer = new byte[mUnicodePinyinList[iMid].length - 2];
				
				for (int k = 0; k < tempBuffer.length; k++) {
					tempBuffer[k] = foundPinyin[k + 2];
				}

			} else {
				tempBuffer = null;
			}
			String pinyinString = null;
			if (tempBuffer != null) {
				try {
					pinyinString = new String(tempBuffer, "ASCII");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

			if (pinyinString != null) {
				stringBuilder.append(pinyinString);
			} else {
				// A character with no row passes through unchanged.
				stringBuilder.append(str.charAt(i));
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * 该方法实现从资源文件中读取Unicode和拼音的对应表，并生成一个二维数组，
	 * 每一行为两字节的Unicode编码，后面接拼音 。
	 * 
	 * @throws IOException
	 */
	private static synchronized void Initial() throws IOException {
		// Fixed row capacity. The data must hold no more rows than this, or storing a row throws
		// ArrayIndexOutOfBoundsException.
		byte[][] pinyinList = new byte[6834][];

		int itemIndex = 0;

		// 加载数据文件
		Context context;
		context = RenMaiApplicataion.getInstance();

		String file = "UnicodeToPinYin.dat";
		InputStream instream = context.getAssets().open(file);
		byte[] data = readFile(instream);

		// 等到包含拼音的所有的Unicode表
		int i, startIndex = 2;
		// Each record is two code bytes, then pinyin bytes ended by a 0 byte. i first jumps past
		// the code bytes, which may themselves be 0, then scans for the terminator. Example: a 0
		// at offset 5 with startIndex 2 copies bytes 0 to 4 as one row. startIndex then becomes 8,
		// so the next code sits at 6 and 7. Bytes after the last 0 never form a row.
		for (i = 0; i < data.length;) {

			if (i >= startIndex) {
				if (data[i] == 0) {
					byte[] item = new byte[i - (startIndex - 2)];
					for (int j = 0; j < item.length; j++) {
						item[j] = data[startIndex - 2 + j];
					}
					pinyinList[itemIndex] = item;
					itemIndex++;
					startIndex = i + 3;
					i++;
				} else {
					i++;
				}
			} else {
				i += 2;
			}
		}

		instream.close();
		// Assigned only after every row has been stored.
		mUnicodePinyinList = pinyinList;
		return;
	}

	/**
	 * 读取ＩｎｐｕｔＳｔｒｅａｍ并将结果以byte[]的方式返回
	 * 
	 * @param instream
	 *            输入文件流
	 * @return 文件读取后变成byte[]并返回.
	 */
	private static byte[] readFile(InputStream instream) throws IOException {

		// Reads 1024-byte chunks until read returns -1, so the whole asset is held in memory.
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		while (true) {
			int len = instream.read(buffer);
			if (len == -1) {
				break;
			}
			outstream.write(buffer, 0, len);
		}
		outstream.close();
		instream.close();
		return outstream.toByteArray();

	}
}
