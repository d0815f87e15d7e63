/*
 * Decodes Base64 bytes to raw bytes via a table indexed by character code minus 43, holding each
 * valid character's 6-bit value or -1.
 */
package com.belsavik.frontlinesms.forms;

final class Base64Decoder {
    private static final byte[] DECODE_TABLE;

    static {
		int i;
		DECODE_TABLE = new byte[80];
		i = 80;
		while (i-- > 0) {
			Base64Decoder.DECODE_TABLE[i] = -1;
		}
		i = 'Z'-'A'+1;
		while (i-- > 0) {
			Base64Decoder.DECODE_TABLE['A'-43+i] = (byte)i;
			Base64Decoder.DECODE_TABLE['a'-43+i] = (byte)('Z'-'A'+1+i);
		}
		i = '9'-'0'+1;
		while (i-- > 0) {
			Base64Decoder.DECODE_TABLE['0'-43+i] = (byte)('Z'-'A'+1+'Z'-'A'+1+i);
		}
		Base64Decoder.DECODE_TABLE['+'-43] = 62;
		Base64Decoder.DECODE_TABLE['/'-43] = 63;
	}


	public static byte[] decode(final byte[] data) throws Base64DecodeException {
		int tri;
		int len;
		// Three bytes per four characters, rounded up, less one per trailing '='; "TWE=" gives
		// 3-1=2. Empty input returns unchanged.
		if((len = (data.length + 2 >> 2) * 3) == 0) return data;
		len += data.length - (data.length + 2 >> 2 << 2);
		if(data[data.length - 1] == '=') {
			if(data[data.length - 2] == '=') {
				len--;
			}
			len--;
		}
		final byte[] ret = new byte[len];
		int i = 0;
		int ret_i = 0;
		int n = 0;
		int b = 16;
		int buffer = 0;

		while (i < data.length) {

			if(data[i] == '=') {
				break;
			}

			// Masking to 0xFF pushes characters below '+' past 79 too.
			if(((tri = data[i] - 43) & 0xFF) > 79 || (n = Base64Decoder.DECODE_TABLE[tri]) < 0) throw new Base64DecodeException("Illegal Base64 data - character '" + (char) data[i] + "' is not valid");

			b -= 6;
			buffer |= n << b;
			// At b of 8 or less, bits 8-15 form a whole byte; it is written and the low byte moved
			// up.
			if(b <= 8) {
				ret[ret_i++] = (byte) (buffer >> 8);
				buffer = (buffer & 0xFF) << 8;
				b += 8;
			}
			i++;
		}
		// something's off
		if(buffer != 0) {
			throw new Base64DecodeException("something wrong with the data: buffer still contains data");
		}
		return ret;
	}
}
