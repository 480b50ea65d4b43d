/*
 * Deflates bytes or UTF-8 text into a one-shot zlib stream and inflates such a stream back into
 * bytes or UTF-8 text. Each call makes its own Deflater or Inflater, so an instance keeps no state
 * between calls.
 */
package com.melrevik.network;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compressor {
    public byte[] compress(byte[] input) {
        Deflater compresser = new Deflater();
        compresser.setInput(input);
        compresser.finish();
        // The scratch buffer is the input length plus 1000 bytes, so a 10-byte input gets 1010.
        // deflate is called once, and the result is cut to the byte count it returns.
        byte[] output = new byte[input.length + 1000];
        int compressedDataLength = compresser.deflate(output);
        byte[] result = new byte[compressedDataLength];
        System.arraycopy(output, 0, result, 0, result.length);
        return result;
    }

    public byte[] compress(String input) {
        byte[] result = null;
        try {
            // Returns null rather than throwing if UTF-8 is unsupported.
            result = compress(input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[] decompress(byte[] compressedInputData) {
        Inflater decompresser = new Inflater();
        decompresser.setInput(compressedInputData, 0, compressedInputData.length);

        List<Byte> decompressedInputData = new ArrayList<Byte>();
        byte[] decompressedTempData;
        byte[] result = null;
        try {
            // Keeps inflating until the inflater asks for more input, which means all of
            // compressedInputData has been consumed. Each pass writes at most as many bytes as the
            // compressed input is long.
            while (!decompresser.needsInput()) {
                decompressedTempData = new byte[compressedInputData.length];
                int compressedDataLength = decompresser.inflate(decompressedTempData);
                for (int i = 0; i < compressedDataLength; i++)
                    decompressedInputData.add(decompressedTempData[i]);
            }
            // The boxed bytes are copied into a primitive array. On a DataFormatException, result
            // stays null.
            result = new byte[decompressedInputData.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = decompressedInputData.get(i);
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        // end() releases the inflater's native memory on both the success path and the error path.
        decompresser.end();
        return result;
    }

    public String decompressToString(byte[] compressedInputData) {
        byte[] decompressed = this.decompress(compressedInputData);
        // A null from decompress means the data could not be inflated, and it is passed on as
        // null.
        if (decompressed == null) return null;
        String inputString = null;
        try {
            inputString = new String(decompressed, 0, decompressed.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return inputString;
    }
}
