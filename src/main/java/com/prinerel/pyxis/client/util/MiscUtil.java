/*
 * Static helpers shared by the config client. Node names are encoded by swapping '/' and space for
 * substitution characters and decoded back; values are tagged or untagged with the secret prefix
 * and offline suffix, and getFinalString strips both and maps the null marker to null.
 * configEquals compares values after that stripping. The byte helpers convert between long or int
 * and big-endian byte arrays, and join and split are small string utilities.
 */
package com.prinerel.pyxis.client.util;

import static com.prinerel.pyxis.client.util.Constants.ENCODING_UTF8;
import static com.prinerel.pyxis.client.util.Constants.OFFLINE_SUFFIX;
import static com.prinerel.pyxis.client.util.Constants.SECRET_PREFIX;
import static com.prinerel.pyxis.client.util.Constants.SUBST_NULL;
import static com.prinerel.pyxis.client.util.Constants.SUBST_SLASH;
import static com.prinerel.pyxis.client.util.Constants.SUBST_SPACE;

import com.prinerel.orion.config.Configuration;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 操作杂项
 */
public class MiscUtil {
	private static Logger logger = LoggerFactory.getLogger(Configuration.class);

	/**
	 * 替换掉信息中的/ 和 空格
	 * 
	 * @param node
	 * @return
	 */
	public static String normalizeNodeName(String node) {
		if (node == null) {
			throw new IllegalArgumentException("Node name cannot be null.");
		}
		// E.g. "a/b c" becomes "a^b#c"; unnormalizeNodeName reverses it.
		return node.replace("/", SUBST_SLASH).replace(" ", SUBST_SPACE);
	}

	/**
	 * 反向操作，将^ 和# 换回到/ 和空格
	 * 
	 * @param normalizedNode
	 * @return
	 */
	public static String unnormalizeNodeName(String normalizedNode) {
		if (normalizedNode == null) {
			throw new IllegalArgumentException("Node normalized name cannot be null.");
		}
		return normalizedNode.replace(SUBST_SLASH, "/").replace(SUBST_SPACE, " ");
	}

	/**
	 * Takes the text after the last '/', or the whole string if there is none, then decodes it,
	 * e.g. "/HF/CONFIG/x^y" gives "x/y".
	 */
	public static String unnormalizeLastNodeName(String normalizedPath) {
		int lastSlash = normalizedPath.lastIndexOf("/");
		String normalizedNode = normalizedPath.substring(lastSlash + 1);
		return unnormalizeNodeName(normalizedNode);
	}

	/**
	 * 上层的路由路径 提取
	 * 比如xxx/aa/bb/c.txt，返回的就是xxx/aa/bb/
	 * 
	 * @param normalizedPath
	 * @return
	 */
	public static String getPath(String normalizedPath) {
		// With no '/', lastIndexOf gives -1 and the result is the empty string.
		int lastSlash = normalizedPath.lastIndexOf("/");
		return normalizedPath.substring(0, lastSlash + 1);
	}

	/**
	 * 1.byte[] 转换为 long
	 * 2.按高低位组合
	 * 
	 * @param data
	 * @return
	 */
	public static long getLong(byte[] data) {
		assert (data.length == 8) : "Invalid number of bytes for long conversion";
		int high = getInt(new byte[]{data[0], data[1], data[2], data[3]});
		int low = getInt(new byte[]{data[4], data[5], data[6], data[7]});
		// Masking low stops a negative int from sign-extending, e.g. bytes 00 00 00 00 FF FF FF FF
		// give 4294967295, not -1.
		return ((long) high << 32) + (low & 0xFFFFFFFFl);
	}

	/**
	 * long 转换为 byte[]
	 *
	 * @param value
	 * @return
	 */
	public static byte[] getLongBytes(long value) {
		// Big-endian, the most significant byte first, so getLong turns the array back into the
		// same value, e.g. 256 yields b[6] = 1 and all others 0.
		byte[] b = new byte[8];
		b[0] = (byte) ((value >>> 56) & 0xff);
		b[1] = (byte) ((value >>> 48) & 0xff);
		b[2] = (byte) ((value >>> 40) & 0xff);
		b[3] = (byte) ((value >>> 32) & 0xff);
		b[4] = (byte) ((value >>> 24) & 0xff);
		b[5] = (byte) ((value >>> 16) & 0xff);
		b[6] = (byte) ((value >>> 8) & 0xff);
		b[7] = (byte) (value & 0xff);
		return b;
	}

	/**
	 * 把byte[] 给转换回成原来的字符串
	 * 字节编码
	 * 
	 * @param data
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String getOriginalString(byte[] data) throws UnsupportedEncodingException {
		if (data == null){
			return null;
		}
		return new String(data, ENCODING_UTF8);
	}

	public static String getFinalString(String data) {
		if (data == null) {
			return null;
		}
		// The prefix is removed first and the suffix second, e.g. "$$__x__%%" becomes "x__%%" then
		// "x", and "<nil>__%%" ends up null.
		data = unsecret(data);// 对加密字符以及离线字符的处理
		data = unoffline(data);
		return SUBST_NULL.equals(data) ? null : data;
	}

	/**
	 * 去除带有密钥的密码前缀
	 *
	 * @param data
	 * @return
	 */
	public static String unsecret(String data) {
		if (data == null)
			return null;
		return data.startsWith(SECRET_PREFIX) ? data.substring(SECRET_PREFIX.length()) : data;
	}

	/**
	 * 加上带有密钥的密码前缀
	 *
	 * @param data
	 * @return
	 */
	public static String secret(String data) {
		if (data == null)
			return null;
		return SECRET_PREFIX + data;
	}

	public static String offline(String data) {
		if (data == null)
			return null;
		// Adding the suffix twice is avoided, so offline(offline(s)) equals offline(s).
		return !data.endsWith(OFFLINE_SUFFIX) ? data + OFFLINE_SUFFIX : data;
	}

	public static String unoffline(String data) {
		if (data == null)
			return null;
		// Only one trailing suffix is removed, e.g. "v__%%" becomes "v".
		return data.endsWith(OFFLINE_SUFFIX) ? data.substring(0, data.length() - OFFLINE_SUFFIX.length()) : data;
	}

	public static boolean isSecret(String data) {
		return (data == null) ? false : data.startsWith(SECRET_PREFIX);
	}

	public static boolean isOffline(String data) {
		return (data == null) ? false : data.endsWith(OFFLINE_SUFFIX);
	}

	/**
	 * 运行模式为online时需要保密，返回true，否则返回 false
	 * @param runMode
	 * @return
	 */
	public static boolean isKeepSecretNeeded(String runMode) {
		// Exactly "online" counts; null or any other mode returns false.
		return "online".equals(runMode);
	}

	/**
	 * 获取int的值
	 * 
	 * @param data
	 * @return
	 */
	public static int getInt(byte[] data) {
		assert (data.length == 4) : "Invalid number of bytes for integer conversion";
		// Each byte is masked after shifting because Java bytes are signed, e.g. (byte) 0xFF is
		// -1, and masking turns it into 255 instead of filling the high bits.
		return ((data[0] << 24) & 0xFF000000) + ((data[1] << 16) & 0x00FF0000) + ((data[2] << 8) & 0x0000FF00)
				+ (data[3] & 0x000000FF);
	}

	/**
	 * 比较两个对象是否相等
	 * object1 = null
	 * object2 =null
	 * return true
	 * @param object1
	 * @param object2
	 * @return
	 */
	public static boolean configEquals(String object1, String object2) {
		// Both values are compared after stripping markers, so "a__%%" equals "a", and null equals
		// "<nil>".
		object1 = MiscUtil.getFinalString(object1);
		object2 = MiscUtil.getFinalString(object2);
		// The reference check catches the case where both are null.
		if (object1 == object2)
			return true;
		else if (object1 == null || object2 == null)
			return false;
		return object1.equals(object2);
	}

	public static void logconfig(String operation, String source, String key, String value, String runMode, boolean configKeepSecret) {
		try {
			// The value is masked only when the run mode is online and the caller marks it secret;
			// any failure is logged and never reaches the caller.
			if (isKeepSecretNeeded(runMode) && configKeepSecret) {
				logger.info(">>>>>" + operation + " config[" + key + "] from '" + source + "', value is [*****].");
			} else {
				logger.info(">>>>>" + operation + " config[" + key + "] from '" + source + "', value is [" + value + "].");
			}
		} catch (Exception e) {
			logger.warn("Log config message failed.", e);
		}
	}

	public static String join(Object[] array, char separator) {
		if (array == null) {
			return null;
		}
		return join(array, separator, 0, array.length);
	}

	public static String join(Object[] array, char separator, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}
		int noOfItems = endIndex - startIndex;
		if (noOfItems <= 0) {
			return "";
		}
		// The capacity is only an initial size guess of 16 characters per item; the buffer grows
		// as needed.
		StringBuilder buf = new StringBuilder(noOfItems * 16);
		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				buf.append(separator);
			}
			// Null items add nothing but keep their separators, e.g. [a, null, b] with ',' gives
			// "a,,b".
			if (array[i] != null) {
				buf.append(array[i]);
			}
		}
		return buf.toString();
	}

	public static List<String> split(String str, char separatorChar) {
		return splitWorker(str, separatorChar, false);
	}

	/**
	 * With preserveAllTokens false, runs of separators collapse and leading or trailing ones add
	 * no empty tokens, e.g. "a,,b," gives [a, b] and ",," gives an empty list.
	 */
	private static List<String> splitWorker(String str, char separatorChar, boolean preserveAllTokens) {
		if (str == null) {
			return null;
		}
		int len = str.length();
		if (len == 0) {
			return Collections.emptyList(); 
		}
		List<String> list = new ArrayList<String>();
		int i = 0, start = 0;
		boolean match = false;
		boolean lastMatch = false;
		while (i < len) {
			if (str.charAt(i) == separatorChar) {
				// A token is emitted at a separator only if characters were seen since the last
				// one, unless every token, empty ones included, must be kept.
				if (match || preserveAllTokens) {
					list.add(str.substring(start, i));
					match = false;
					lastMatch = true;
				}
				start = ++i;
				continue;
			}
			lastMatch = false;
			match = true;
			i++;
		}
		// Adds the last token when the string does not end in a separator, or an empty last token
		// when all tokens are kept.
		if (match || (preserveAllTokens && lastMatch)) {
			list.add(str.substring(start, i));
		}
		return list; 
	}

}
