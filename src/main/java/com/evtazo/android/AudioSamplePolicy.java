/*
 * Writes PCM silence into a buffer and checks whether a buffer holds audible samples, for 8-bit,
 * 16-bit and float encodings. Both methods index absolutely, so the caller's position and limit
 * are left unchanged.
 */
package com.evtazo.android;

import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AudioSamplePolicy {private AudioSamplePolicy() {}
    /**
     * 8-bit PCM is unsigned with its midpoint at 0x80, so that is its silence byte; other
     * encodings use zero. The count is clamped to 0..capacity, so a negative count writes nothing.
     */
    public static void silence(ByteBuffer buffer, int encoding, int bytes) {int limit=Math.min(Math.max(bytes,0),buffer.capacity());byte fill=(byte)(encoding==AudioFormat.ENCODING_PCM_8BIT?0x80:0);
        for(int i=0;i<limit;i++)buffer.put(i,fill);}
    /**
     * Scans a native-order duplicate over the whole capacity, skipping any trailing partial
     * sample. It returns true on a 16-bit sample above 100, a finite float above 0.003, or an
     * 8-bit sample more than 1 from 128. Other encodings give false.
     */
    public static boolean hasSignal(ByteBuffer buffer,int encoding){ByteBuffer data=buffer.duplicate().order(ByteOrder.nativeOrder());int limit=data.capacity();
        if(encoding==AudioFormat.ENCODING_PCM_16BIT||encoding==AudioFormat.ENCODING_DEFAULT){for(int i=0;i+1<limit;i+=2){short sample=data.getShort(i);if(Math.abs(sample)>100)return true;}
        }else if(encoding==AudioFormat.ENCODING_PCM_FLOAT){for(int i=0;i+3<limit;i+=4){float sample=data.getFloat(i);if(Float.isFinite(sample)&&Math.abs(sample)>0.003f)return true;}
        }else if(encoding==AudioFormat.ENCODING_PCM_8BIT){for(int i=0;i<limit;i++){int sample=(data.get(i)&0xff)-128;if(Math.abs(sample)>1)return true;}
        }return false;}
}
