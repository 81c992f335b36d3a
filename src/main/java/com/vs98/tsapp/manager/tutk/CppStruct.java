/*
 * Defines fixed-layout binary messages as annotated Java classes and converts them to and from
 * little-endian byte arrays through the JavaStruct packer and unpacker. Each nested @StructClass
 * lists its fields with @StructField order values that set their sequence in the byte stream. Text
 * and reserved padding are held in byte arrays of fixed length. fromBuffer and readObj create an
 * instance and fill it from bytes, and toBuffer does the reverse; on failure they print the stack
 * trace and return null or an empty array. The constant-holding classes give the codes that some
 * numeric fields carry, and many request and response classes reuse a layout by extending another
 * struct without adding fields.
 */
package com.vs98.tsapp.manager.tutk;

import com.vs98.Structs.JavaStruct;
import com.vs98.Structs.StructClass;
import com.vs98.Structs.StructException;
import com.vs98.Structs.StructField;
import com.vs98.Structs.StructPacker;
import com.vs98.Structs.StructUnpacker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Acts only as a namespace: it has no instance state, and every member is static, whether a helper
 * method, a constant or a nested class.
 */
public class CppStruct {

    /**
     * Playback speed codes, shorts like the speed field of SMsgAVIoctrlPlayRecord: 1 is normal,
     * positive codes above it are faster and negative ones slower. Each step of one doubles the
     * named rate, so QUICK_TWO is 2, QUICK_FOUR 3 and QUICK_EIGHT 4, while SLOW_TWO is -1 and
     * SLOW_EIGHT -3.
     */
    public static short REPLAY_SPEED_NORMAL = 1;
    public static short REPLAY_SPEED_QUICK_EIGHT = 4;
    public static short REPLAY_SPEED_QUICK_FOUR = 3;
    public static short REPLAY_SPEED_QUICK_SIXTEEN = 5;
    public static short REPLAY_SPEED_QUICK_THIRTYTWO = 6;
    public static short REPLAY_SPEED_QUICK_TWO = 2;
    public static short REPLAY_SPEED_SLOW_EIGHT = -3;
    public static short REPLAY_SPEED_SLOW_FOUR = -2;
    public static short REPLAY_SPEED_SLOW_TWO = -1;

    /**
     * Int codes whose names share the prefix of VSMsgUploadFileReq.upf_type. VS_UPF_UNKNOW has no
     * initializer, so it holds the default 0, below the other four codes 1 to 4.
     */
    public static int VS_UPF_ALARM_SOUND = 3;
    public static int VS_UPF_DAT = 4;
    public static int VS_UPF_FIRMWARE = 1;
    public static int VS_UPF_MUSIC = 2;
    public static int VS_UPF_UNKNOW;

    /**
     * Copies the bytes of s, encoded with the platform default charset, into b starting at index
     * 0. Bytes of b past the copied length keep their old values, so on a freshly allocated array
     * they stay zero and the field reads as a zero-terminated string. For example, "abc" in a
     * 32-byte array fills indices 0 to 2 and leaves 3 to 31 at zero. An encoded length above
     * b.length makes System.arraycopy throw IndexOutOfBoundsException, and a null s throws
     * NullPointerException.
     */
    public static void string2Bytes(byte[] b, String s) {
        System.arraycopy(s.getBytes(), 0, b, 0, s.getBytes().length);
    }

    /**
     * Builds a T from raw bytes. The class needs an accessible no-argument constructor, because
     * the instance comes from Class.newInstance. The unpacker then fills its annotated fields in
     * order, reading multi-byte values as little-endian. Any exception, from instantiation or from
     * unpacking, is caught, printed and turned into a null result, so callers must check for null
     * before using the returned struct.
     */
    public static <T> T fromBuffer(byte[] buffer, Class<T> c) {
        try {

            T t = c.newInstance();
            // A new stream over the whole buffer is read from its start, so the struct must begin
            // at byte 0; bytes after the struct are left unread.
            StructUnpacker up = JavaStruct.getUnpacker(new ByteArrayInputStream(buffer), ByteOrder.LITTLE_ENDIAN);
            up.readObject(t);
            return t;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Works like fromBuffer but reads from an unpacker the caller owns, so the stream position
     * carries over between calls. Calling it repeatedly reads consecutive structs, each starting
     * where the last one ended. The caller picks the byte order when creating the unpacker.
     * Failures print the stack trace and return null.
     */
    public static <T> T readObj(StructUnpacker up, Class<T> c) {
        try {
            T t = c.newInstance();
            up.readObject(t);
            return t;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static <T> byte[] toBuffer(T t) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StructPacker packer = JavaStruct.getPacker(bos, ByteOrder.LITTLE_ENDIAN);
        try {
            packer.writeObject(t);

            // toByteArray returns a copy of everything written to the stream, which is the
            // complete packed struct.
            return bos.toByteArray();
        } catch (StructException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }


    /**
     * Reads the first four bytes of src as a little-endian int, with src[0] as the lowest byte and
     * src[3] as the highest. For {0x78, 0x56, 0x34, 0x12} the result is 0x12345678, and four 0xFF
     * bytes give -1. Bytes past index 3 are ignored, and an array shorter than four throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int bytesToIntLittleEndian(byte[] src) {
        int value;
        // Each byte is masked with 0xFF before shifting because Java bytes are signed. Without the
        // mask, 0x80 would widen to 0xFFFFFF80 and its set high bits would overwrite the other
        // bytes in the OR.
        value = ((src[3] & 0xFF) << 24
                | (src[2] & 0xFF) << 16
                | (src[1] & 0xFF) << 8
                | (src[0] & 0xFF));
        return value;
    }

    /**
     * A 4-byte request whose only content is the reserved array; packing a new instance yields
     * four zero bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlGetWifiReq {
        @StructField(order = 0)
        public byte[] reserved = new byte[4];
    }

    /**
     * 76 bytes: 32-byte ssid and password text fields, a mode byte, an enctype byte and 10
     * reserved bytes. SMsgAVIoctrlSetWifiReq2 has the same fields with a 64-byte password.
     */
    @StructClass
    public static class SMsgAVIoctrlSetWifiReq {
        @StructField(order=0)
        public byte[] ssid = new byte[32];

        @StructField(order=1)
        public byte[] password = new byte[32];

        @StructField(order=2)
        public byte mode;
        @StructField(order=3)
        public byte enctype;

        @StructField(order=4)
        public byte[] reserved = new byte[10];

        /**
         * Writes pwd over the start of the 32-byte password field through string2Bytes. A value
         * longer than 32 encoded bytes throws, and so does a null pwd. Bytes after the written
         * length keep their prior contents, which are zero on a new object.
         */
        public void setPassword(String pwd) {
            string2Bytes(password, pwd);
        }

        /**
         * Decodes all 32 bytes with the default charset and trims the result. String.trim removes
         * characters up to U+0020, NUL included, so this drops the trailing zero padding; it also
         * strips leading and trailing spaces in the stored value.
         */
        public String getPassword() {
            return new String(password).trim();
        }

        /**
         * Same rules as setPassword, applied to the 32-byte ssid field.
         */
        public void setSsid(String s) {
            string2Bytes(ssid, s);
        }

        public String getSsid() {
            return new String(ssid).trim();
        }
    }

    /**
     * Reuses the 8-byte layout of SMsgAVIoctrlSetStreamCtrlResp: an int result followed by four
     * reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlSetWifiResp extends SMsgAVIoctrlSetStreamCtrlResp {

    }

    /**
     * 68 bytes: the same 32-byte ssid and password fields as the set request, then four
     * single-byte fields mode, enctype, signal and status. The getters decode and trim text the
     * same way SMsgAVIoctrlSetWifiReq does.
     */
    @StructClass
    public static class SMsgAVIoctrlGetWifiResp {
        @StructField(order=0)
        public byte[] ssid = new byte[32];

        @StructField(order=1)
        public byte[] password = new byte[32];

        @StructField(order=2)
        public byte mode;
        @StructField(order=3)
        public byte enctype;
        @StructField(order=4)
        public byte signal;
        @StructField(order=5)
        public byte status;

        public String getSsid() {
            return new String(ssid).trim();
        }

        public String getPassword() {
            return new String(password).trim();
        }
    }

    /**
     * Struct 中设置长度不够 用这个做兼容
     */
    @StructClass
    public static class SMsgAVIoctrlGetWifiResp2 extends SMsgAVIoctrlGetWifiResp {
        /**
         * Adds a 64-byte password at order 6, after the six inherited fields. In Java this field
         * hides the inherited 32-byte password of the same name, so the inherited getPassword
         * reads the parent's field, and code that wants the 64-byte value reads this one directly.
         */
        @StructField(order = 6)
        public byte[] password = new byte[64];
    }


    /**
     * Same layout as SMsgAVIoctrlSetWifiReq except that password is 64 bytes, for 108 bytes in
     * all; it has setters but no getters.
     */
    @StructClass
    public static class SMsgAVIoctrlSetWifiReq2 {
        @StructField(order=0)
        public byte[] ssid = new byte[32];

        @StructField(order=1)
        public byte[] password = new byte[64];

        @StructField(order=2)
        public byte mode;
        @StructField(order=3)
        public byte enctype;

        @StructField(order=4)
        public byte[] reserved = new byte[10];

        /**
         * Through string2Bytes the password may take up to 64 encoded bytes before the copy
         * throws; a null pwd throws as well.
         */
        public void setPassword(String pwd) {
            string2Bytes(password, pwd);
        }

        public void setSsid(String s) {
            string2Bytes(ssid, s);
        }
    }


    /**
     * Holds only a 4-byte int count named number.
     */
    @StructClass
    public static class SMsgAVIoctrlListWifiApResp {
        @StructField(order=0)
        public int number;

    }

    /**
     * Four reserved bytes and nothing else, the same layout as SMsgAVIoctrlGetWifiReq.
     */
    @StructClass
    public static class SMsgAVIoctrlListWifiApReq {
        @StructField(order=0)
        public byte[] reserved = new byte[4];
    }

    /**
     * One 36-byte entry: a 32-byte ssid, then mode, enctype, signal and status bytes, the same
     * trailing bytes SMsgAVIoctrlGetWifiResp has after its password. As a separate struct it can
     * be read repeatedly with readObj from one unpacker.
     */
    @StructClass
    public static class SWifiAp {
        @StructField(order=0)
        public byte[] ssid = new byte[32];
        @StructField(order=1)
        public byte mode;
        @StructField(order=2)
        public byte enctype;
        @StructField(order=3)
        public byte signal;
        @StructField(order=4)
        public byte status;

        /**
         * Trims the zero padding left in the 32-byte ssid after decoding.
         */
        public String getSsid() {
            return new String(ssid).trim();
        }
    }


    /**
     * Two ints, channel then collect_interval, for 8 bytes; SMsgAVIoctrlGetFlowInfoResp reuses
     * this layout unchanged.
     */
    @StructClass
    public static class SMsgAVIoctrlGetFlowInfoReq {
        @StructField(order=0)
        public int channel;

        @StructField(order=1)
        public int collect_interval;

    }

    @StructClass
    public static class SMsgAVIoctrlGetFlowInfoResp extends SMsgAVIoctrlGetFlowInfoReq {

    }

    /**
     * Six little-endian ints followed by 8 reserved bytes, 32 bytes in all.
     */
    @StructClass
    public static class SMsgAVIoctrlCurrentFlowInfo {
        @StructField(order=0)
        public int channel;

        @StructField(order=1)
        public int total_frame_count;
        @StructField(order=2)
        public int lost_incomplete_frame_count;
        @StructField(order=3)
        public int total_expected_frame_size; // 预期的字节数，image_width*image_height*1.5

        @StructField(order=4)
        public int total_actual_frame_size;  // 实际收到的字节数

        @StructField(order=5)
        public int timestamp_ms;

        @StructField(order=6)
        public byte[] reserved = new byte[8];

    }


    /**
     * Reuses SMsgAVIoctrlAVStream: an int channel, streamNo and sendAudio bytes and two reserved
     * bytes, 8 bytes in all.
     */
    @StructClass
    public static class SMsgAVIoctrlGetMotionDetectReq extends SMsgAVIoctrlAVStream {

    }


    /**
     * Channel and sensitivity as two ints, 8 bytes; SMsgAVIoctrlGetMotionDetectResp reads back the
     * same layout.
     */
    @StructClass
    public static class SMsgAVIoctrlSetMotionDetectReq {

        @StructField(order=0)
        public int channel;
        @StructField(order=1)
        public int sensitivity;
    }



    @StructClass
    public static class SMsgAVIoctrlSetMotionDetectResp extends SMsgAVIoctrlSetStreamCtrlResp {

    }

    @StructClass
    public static class SMsgAVIoctrlGetMotionDetectResp extends SMsgAVIoctrlSetMotionDetectReq {
    }

    /**
     * 22 bytes: five one-byte fields, a 12-byte reserved block, then frequency and the start and
     * close hour and minute bytes. Because the reserved block sits in the middle, frequency lands
     * at offset 17 and the schedule bytes follow from offset 18.
     */
    @StructClass
    public static class SMsgAVIoctrlMDAlarmReq {

        @StructField(order=0)
        public byte enable;

        @StructField(order=1)
        public byte level;

        @StructField(order=2)
        public byte trigAudioOut;
        @StructField(order=3)
        public byte trigRecord;
        @StructField(order=4)
        public byte trigMsgPush;

        /**
         * Packed as twelve zero bytes unless the caller fills it; removing or resizing it would
         * shift every later field.
         */
        @StructField(order=5)
        public byte[] resrver = new byte[12];
        @StructField(order=6)
        public byte frequency; // 发生频率

        @StructField(order=7)
        public byte startHour;
        @StructField(order=8)
        public byte startMins;

        @StructField(order=9)
        public byte closeHour;
        @StructField(order=10)
        public byte closeMins;

    }


    /**
     * 68 bytes: two shorts and a 64-byte szLinkUDID array. The shorts are 2-byte little-endian
     * values, unlike the int fields most other structs here use.
     */
    @StructClass
    public static class SMsgAVIoctrlGetDropbox {
        @StructField(order=0)
        public short nSupportDropbox;
        @StructField(order=1)
        public short nLinked;
        @StructField(order=2)
        public byte[] szLinkUDID = new byte[64];
    }


    /**
     * 578 bytes: a short nLinked, a 64-byte szLinkUDID and four 128-byte text fields. No setters
     * exist, so callers write the arrays directly, for example with string2Bytes, which throws on
     * a value over 128 encoded bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlSetDropbox {
        @StructField(order=0)
        public short nLinked;
        @StructField(order=1)
        public byte[] szLinkUDID = new byte[64];
        @StructField(order=2)
        public byte[] szAccessToken = new byte[128];
        @StructField(order=3)
        public byte[] szAccessTokenSecret = new byte[128];
        @StructField(order=4)
        public byte[] szAppKey = new byte[128];
        @StructField(order=5)
        public byte[] szSecret = new byte[128];
    }



    /**
     * 56 bytes: 16-byte model and vendor text fields, the ints version, channel, total and free,
     * and 8 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlDeviceInfoResp {
        @StructField(order=0)
        public byte[] model = new byte[16];
        @StructField(order=1)
        public byte[] vendor = new byte[16];
        @StructField(order=2)
        public int version;
        @StructField(order=3)
        public int channel;
        @StructField(order=4)
        public int total;
        @StructField(order=5)
        public int free;

        @StructField(order=6)
        public byte[] reserved = new byte[8];
    }


    /**
     * Four reserved bytes only, like the other requests in this class that carry no parameters.
     */
    @StructClass
    public static class SMsgAVIoctrlDeviceInfoReq {
        @StructField(order=0)
        public byte[] reserved = new byte[4];
    }


    /**
     * 12 bytes: channel and recordType ints plus four reserved bytes; SMsgAVIoctrlGetRecordResq
     * reuses it unchanged.
     */
    @StructClass
    public static class SMsgAVIoctrlSetRecordReq {
        @StructField(order = 0)
        public int channel;
        @StructField(order = 1)
        public int recordType;	/*Look [enum RECORD_TYPE_T]*/
        @StructField(order = 2)
        public byte[] reserved = new byte[4];
    }

    @StructClass
    public static class SMsgAVIoctrlSetRecordResp extends SMsgAVIoctrlSetStreamCtrlResp {

    }


    @StructClass
    public static class  SMsgAVIoctrlGetRecordResq extends SMsgAVIoctrlSetRecordReq {

    }

    /**
     * 28 bytes: channel, recordType and the start and close hour and minute as six ints, then 4
     * reserved bytes. SMsgAVIoctrlGetRecordResp declares the identical field list separately
     * instead of extending this class.
     */
    @StructClass
    public static class SMsgAVIoctrlGetRecordReq {
        @StructField(order=0)
        public int channel;

        @StructField(order=1)
        public int recordType;

        @StructField(order=2)
        public int startHour;
        @StructField(order=3)
        public int startMins;

        @StructField(order=4)
        public int closeHour;
        @StructField(order=5)
        public int closeMins;


        @StructField(order=6)
        public byte[] reserved = new byte[4];
    }



    @StructClass
    public static class SMsgAVIoctrlGetRecordResp {
        @StructField(order=0)
        public int channel;

        @StructField(order=1)
        public int recordType;

        @StructField(order=2)
        public int startHour;
        @StructField(order=3)
        public int startMins;

        @StructField(order=4)
        public int closeHour;
        @StructField(order=5)
        public int closeMins;

        @StructField(order=6)
        public byte[] reserved = new byte[4];
    }


    /**
     * Three ints, channel, presecond and durasecond, for 12 bytes; SMsgAVIoctrlGetRcdDurationResp
     * extends it with nothing added.
     */
    @StructClass
    public static class SMsgAVIoctrlSetRcdDurationReq {
        @StructField(order=0)
        public int channel;
        @StructField(order=1)
        public int presecond;
        @StructField(order=2)
        public int durasecond;
    }

    @StructClass
    public static class SMsgAVIoctrlSetRcdDurationResp extends SMsgAVIoctrlSetStreamCtrlResp {

    }

    /**
     * Reuses the 8-byte SMsgAVIoctrlAVStream layout, as SMsgAVIoctrlGetMotionDetectReq does.
     */
    @StructClass
    public static class SMsgAVIoctrlGetRcdDurationReq extends SMsgAVIoctrlAVStream {

    }

    @StructClass
    public static class SMsgAVIoctrlGetRcdDurationResp extends SMsgAVIoctrlSetRcdDurationReq {

    }

    /**
     * 28 bytes if STimeDay packs to its 8 field bytes: the nested time, a 64-bit time, channel and
     * event ints, and 4 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlEvent {
        /**
         * Initialised here so that a new instance already holds a nested STimeDay for the packer
         * and unpacker to work on.
         */
        @StructField(order=0)
        public STimeDay stTime = new STimeDay();
        /**
         * A Java long, so it occupies 8 bytes in the packed form.
         */
        @StructField(order=1)
        public long time;

        @StructField(order=2)
        public int channel;
        @StructField(order=3)
        public int event;
        @StructField(order=4)
        public byte[] reserved = new byte[4];
    }

    /**
     * 8 bytes: an int channel, a mode byte and 3 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlSetEnvironmentReq {
        @StructField(order=0)
        public int channel;
        @StructField(order=1)
        public byte mode;
        @StructField(order=2)
        public byte[] reserved = new byte[3];
    }

    /**
     * Same shape as the set request, with result in place of mode.
     */
    @StructClass
    public static class SMsgAVIoctrlSetEnvironmentResp {
        @StructField(order=0)
        public int channel;
        @StructField(order=1)
        public byte result;
        @StructField(order=2)
        public byte[] reserved = new byte[3];
    }

    /**
     * Adds TwolightMode at offset 5, taking one of the reserved bytes so that the size stays 8.
     */
    @StructClass
    public static class SMsgAVIoctrlGetEnvironmentResp {
        @StructField(order=0)
        public int channel;
        @StructField(order=1)
        public byte mode;
        @StructField(order=2)
        public byte TwolightMode;
        @StructField(order=3)
        public byte[] reserved = new byte[2];
    }




    /**
     * 16 bytes: the int control value followed by 12 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlLightCmdReq {
        @StructField(order=0)
        public int control;  // 1 => 开启 0 => 关闭
        @StructField(order=1)
        public byte[] reserved = new byte[12];
    }

    /**
     * 644 bytes, of which only the first 4 carry pwm_light_level; the other 640 are reserved.
     */
    @StructClass
    public static class SMsgAVIoctrlGetWkStateResp {
        @StructField(order=0)
        public int pwm_light_level;  // PWM 占空比 0 ~ 10

        @StructField(order=1)
        public byte[] reserved = new byte[640];
    }

    /**
     * 12 bytes: power_ctrl and lang ints and 4 reserved bytes. The three system classes that
     * follow extend it without changes, so all four share this layout.
     */
    @StructClass
    public static class SMsgAVIoctrlSetSystemReq {
        @StructField(order=0)
        public int power_ctrl;
        /**
         * The codes in ENUM_LANGUAGE_TYPE are bytes 0 and 1, which widen to this int unchanged.
         */
        @StructField(order=1)
        public int lang;		/*Look [enum language_type_t]*/

        @StructField(order=2)
        public byte[] reserved = new byte[4];
    }


    @StructClass
    public static class SMsgAVIoctrlSetSystemResp extends SMsgAVIoctrlSetSystemReq {

    }
    @StructClass
    public static class SMsgAVIoctrlGetSystemReq extends SMsgAVIoctrlSetSystemReq {

    }

    @StructClass
    public static class SMsgAVIoctrlGetSystemResp extends SMsgAVIoctrlSetSystemReq {

    }


    /**
     * Language codes 0 and 1, declared as static final bytes and so usable as compile-time
     * constants.
     */
    public static final class ENUM_LANGUAGE_TYPE {
        public static  final byte AVIOCTRL_LANG_EN = 0;
        public static  final byte AVIOCTRL_LANG_ZH = 1;
    }

    /**
     * 8 bytes: an int channel, quality and streamNo bytes, and 2 reserved bytes;
     * SMsgAVIoctrlGetStreamCtrlResq extends it without changes.
     */
    @StructClass
    public static class SMsgAVIoctrlSetStreamCtrlReq {
        @StructField(order=0)
        public int channel;  // 这时是摄像头通道 非流id
        @StructField(order=1)
        public byte quality;
        @StructField(order=2)
        public byte streamNo;
        @StructField(order=3)
        public byte[] reserved = new byte[2];
    }

    /**
     * 8-byte reply of an int result and 4 reserved bytes. Five classes here extend it unchanged:
     * the Wi-Fi, motion-detect, record, record-duration and password set responses.
     */
    @StructClass
    public static class SMsgAVIoctrlSetStreamCtrlResp {
        @StructField(order=0)
        public int result;

        @StructField(order=1)
        public byte[] reserved = new byte[4];
    }


    /**
     * Like the set request without quality, so streamNo moves to offset 4 and three reserved bytes
     * keep the size at 8.
     */
    @StructClass
    public static class SMsgAVIoctrlGetStreamCtrlReq {

        @StructField(order=0)
        public int channel;  // 这时是摄像头通道 非流id
        @StructField(order=1)
        public byte streamNo;
        @StructField(order=2)
        public byte[] reserved = new byte[3];
    }

    @StructClass
    public static class SMsgAVIoctrlGetStreamCtrlResq extends SMsgAVIoctrlSetStreamCtrlReq {

    }



    /**
     * Video mode codes; FLIP_MIRROR, 0x03, equals FLIP 0x01 OR MIRROR 0x02.
     */
    public static final class ENUM_VIDEO_MODE {
        public static final byte AVIOCTRL_VIDEOMODE_NORMAL       = 0x00;		/**< normal mode */
        public static final byte AVIOCTRL_VIDEOMODE_FLIP         = 0x01;		/**< flip mode */
        public static final byte AVIOCTRL_VIDEOMODE_MIRROR       = 0x02;		/**< mirror mode */
        public static final byte AVIOCTRL_VIDEOMODE_FLIP_MIRROR  = 0x03;		/**< flip + mirror mode */
    }

    /**
     * 96 bytes: user, oldpasswd and newpasswd, each a 32-byte text field with no setter.
     */
    @StructClass
    public static class SMsgAVIoctrlSetPasswdReq {
        @StructField(order=0)
        public byte[] user = new byte[32];

        @StructField(order=1)
        public byte[] oldpasswd = new byte[32];

        @StructField(order=2)
        public byte[] newpasswd = new byte[32];
    }



    @StructClass
    public static class SMsgAVIoctrlSetPasswdResp extends SMsgAVIoctrlSetStreamCtrlResp {

    }


    /**
     * Eight field bytes: a 2-byte year, then six single bytes for month, day, wday, hour, minute
     * and second. SMsgAVIoctrlEvent, SAvEvent, SMsgAVIoctrlPlayRecord, SfileNameEvent and
     * SMsgAVIoctrlListEventReq all nest it, so changing it changes every one of their layouts.
     */
    @StructClass
    public static class STimeDay {
        @StructField(order=0)
        public short year;
        @StructField(order=1)
        public byte month;
        @StructField(order=2)
        public byte day;
        @StructField(order=3)
        public byte wday;
        @StructField(order=4)
        public byte hour;
        @StructField(order=5)
        public byte minute;
        @StructField(order=6)
        public byte second;
    }

    /**
     * 20 bytes: begin and end STimeDay values, event and status bytes, and 2 reserved bytes.
     */
    @StructClass
    public static class SAvEvent {
        @StructField(order=0)
        public STimeDay stBeginTime = new STimeDay();

        @StructField(order=1)
        public STimeDay stEndTime = new STimeDay();

        @StructField(order=2)
        public byte event; // AVIOCTRL_EVENT_XXXX

        @StructField(order=3)
        public byte status; // 事件状态, 0/1, 例如EVENT_ALARMPAUSE/EVENT_ALARMPASS

        @StructField(order=4)
        public byte[] reserved = new byte[2];

    }

    /**
     * Two playback type codes, 0 and 1.
     */
    public static final class ENUM_PB_TYPE {
        public static final byte E_PB_BY_FILE = 0;
        public static final byte E_PB_BY_TIME = 1;
    }


    /**
     * 24 bytes, counting STimeDay as 8: channel, command and Param ints, the nested time, a seq
     * byte, a 2-byte speed and one reserved byte.
     */
    @StructClass
    public static class SMsgAVIoctrlPlayRecord {
        @StructField(order=0)
        public int channel ;
        @StructField(order=1)
        public int command;
        @StructField(order=2)
        public int Param; // 时间 或 文件
        @StructField(order=3)
        public STimeDay stTimeDay = new STimeDay();
        @StructField(order=4)
        public byte seq;
        /**
         * A negative speed is stored in two's complement, so REPLAY_SPEED_SLOW_TWO, which is -1,
         * packs as the bytes 0xFF 0xFF.
         */
        @StructField(order=5)
        public short speed;

        @StructField(order=6)
        public byte[] reserved = new byte[1];
    }

    /**
     * 12 bytes: command and result ints and 4 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlPlayRecordRespOld {
        @StructField(order=0)
        public int command;
        @StructField(order=1)
        public int result;
        @StructField(order=2)
        public byte[] reserved = new byte[4];
    }

    /**
     * Also 12 bytes: the first reserved byte of SMsgAVIoctrlPlayRecordRespOld becomes seq and
     * three reserved bytes remain, so both layouts agree on command and result.
     */
    @StructClass
    public static class SMsgAVIoctrlPlayRecordResp {
        @StructField(order=0)
        public int command;
        @StructField(order=1)
        public int result;
        @StructField(order=2)
        public byte seq;
        @StructField(order=3)
        public byte[] reserved = new byte[3];
    }

    /**
     * Play control codes: 0x00 to 0x07 run consecutively, and START jumps to 0x10, which is 16 in
     * decimal, not 8.
     */
    public final static class ENUM_PLAYCONTROL {
        public static final int AVIOCTRL_RECORD_PLAY_PAUSE            = 0x00;		// 暂停
        public static final int AVIOCTRL_RECORD_PLAY_STOP            = 0x01;		    // 停止
        public static final int AVIOCTRL_RECORD_PLAY_STEPFORWARD    = 0x02;		    // 向前单步执行
        public static final int AVIOCTRL_RECORD_PLAY_STEPBACKWARD    = 0x03;		    // 向后单步执行
        public static final int AVIOCTRL_RECORD_PLAY_FORWARD        = 0x04;		    // 向前播放
        public static final int AVIOCTRL_RECORD_PLAY_BACKWARD        = 0x05;		// 向后播放
        public static final int AVIOCTRL_RECORD_PLAY_SEEKTIME        = 0x06;		// 快进/快退到某一秒
        public static final int AVIOCTRL_RECORD_PLAY_END            = 0x07;		    // 播放到文件尾
        public static final int AVIOCTRL_RECORD_PLAY_START            = 0x10;		    // 开始播放
    }




    /**
     * Four ints, 16 bytes in all.
     */
    @StructClass
    public static class SMsgAVIoctrlGetSDCardResp {
        @StructField(order=0)
        public int status;  // TUTK_SD_STATUS_X
        @StructField(order=1)
        public int size;
        @StructField(order=2)
        public int free;

        @StructField(order=3)
        public int format_process;  // 格式化进度

    }

    /**
     * Six consecutive status codes, 0 to 5.
     */
    public static final class ENUM_SD_STATUS_TYPE {
        public static final int TUTK_SD_STATUS_NOTINIT = 0;
        public static final int TUTK_SD_STATUS_OK = 1;
        public static final int TUTK_SD_STATUS_NOTFORMAT = 2;
        public static final int TUTK_SD_STATUS_FORMAT_OK = 3;	// 格式化成功，已经可以用了
        public static final int TUTK_SD_STATUS_READONLY = 4;	// 格式化失败，只读
        public static final int TUTK_SD_STATUS_FORMATING = 5;	// 正在格式化
    }

    /**
     * 8 bytes: the int storage code and 4 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlFormatExtStorageReq {
        @StructField(order=0)
        public int storage;  // 1是SD, 2是FLASH, 3是外置DOK, 4是公有云存储
        @StructField(order=1)
        public byte[] reserved = new byte[4];

    }

    /**
     * 8 bytes: an int storage, a result byte and 3 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlFormatExtStorageResp {
        @StructField(order=0)
        public int storage;
        @StructField(order=1)
        public byte result;
        @StructField(order=2)
        public byte[] reserved = new byte[3];
    }

    /**
     * 268 bytes: three ints, then a 256-byte text field. No getter decodes szTimeZoneString, so
     * callers read the raw array.
     */
    @StructClass
    public static class SMsgAVIoctrlTimeZone {
        @StructField(order=0)
        public int cbSize;
        @StructField(order=1)
        public int nIsSupportTimeZone;
        @StructField(order=2)
        public int nTimeZone;
        @StructField(order=3)
        public byte[] szTimeZoneString = new byte[256];

    }


    /**
     * 32 bytes: a channel int, a 20-byte szDeviceUID, an event int and 4 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlPushStream {
        @StructField(order=0)
        public int channel;
        @StructField(order=1)
        public byte[] szDeviceUID = new byte[20];
        @StructField(order=2)
        public  int event;
        @StructField(order=3)
        public byte[] reserved = new byte[4];
    }

    /**
     * 12 bytes, packed in the order year, month, day, hour, minute, second, nIsSupportSync, then
     * the 4-byte nGMTOffset. SMsgAVIoctrlGetDeviceTimeResp extends it unchanged.
     */
    @StructClass
    public static  class SMsgAVIoctrlSetDeviceTimeReq {
        @StructField(order=0)
        public short year; // UTC
        @StructField(order=1)
        public byte month;
        @StructField(order=2)
        public byte day;
        /**
         * Declared before hour but given order 4, so in the byte stream hour, at order 3, precedes
         * minute; the order values decide placement, not the source order.
         */
        @StructField(order=4)
        public byte minute;
        @StructField(order=3)
        public byte hour;
        @StructField(order=5)
        public byte second;
        @StructField(order=6)
        public byte  nIsSupportSync; // client 用来确认是否支持 by tutk doc
        @StructField(order=7)
        public int nGMTOffset; // the hours, diff from GMT0, unit is second
        
    }

    /**
     * 8 bytes: an int result and 4 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlSetDeviceTimeResp {
        @StructField(order=0)
        public int result;
        @StructField(order=1)
        public byte[] reserved = new byte[4];
    }


    @StructClass
    public static class SMsgAVIoctrlGetDeviceTimeResp extends SMsgAVIoctrlSetDeviceTimeReq {}


    /**
     * 152 bytes: a 128-byte fileName, the 64-bit OffSet and fileSize, and the transferFlag and
     * c_pad ints.
     */
    @StructClass
    public static class StransferFileInfo {

        @StructField(order=0)
        public byte[] fileName = new byte[128];

        @StructField(order=1)
        public long OffSet; // back off set

        @StructField(order=2)
        public long fileSize;

        @StructField(order=3)
        public int transferFlag;

        @StructField(order=4)
        public int c_pad;

        /**
         * A null name leaves fileName untouched. Any other name goes through string2Bytes, which
         * throws above 128 encoded bytes and keeps any older bytes past the new name's length.
         */
        public void setFileName(String name) {
            if (name == null) return;
            string2Bytes(fileName, name);
        }

    }


    /**
     * 12 bytes: command and result ints and 4 reserved bytes, the same layout as
     * SMsgAVIoctrlPlayRecordRespOld.
     */
    @StructClass
    public static class SMsgAVIoctrlFileInfoResp {
        @StructField(order=0)
        public int command;
        @StructField(order=1)
        public int result;
        @StructField(order=2)
        public byte[] reserved = new byte[4];
    }

    /**
     * 136 bytes: a 128-byte fileName and a 64-bit OffSet.
     */
    @StructClass
    public static class SMsgAVIoctrlFileInfo {
        @StructField(order=0)
        public byte[] fileName = new byte[128];

        @StructField(order=1)
        public long OffSet;

        // replaces the buffer with the raw bytes of the name
        public void setFileName(String name) {
            // Unlike string2Bytes, this assigns a new array, so nothing of an earlier name remains
            // and a long name does not throw.
            if (name == null) return;
            // The field stays 128 bytes: a shorter name is padded with zeros, a longer one cut.
            fileName = Arrays.copyOf(name.getBytes(), 128);
        }
    }

    /**
     * 52 bytes once both times are set: two STimeDay values, event and status bytes, a 32-byte
     * fileName and 2 reserved bytes. Unlike SAvEvent, stBeginTime and stEndTime have no
     * initialiser and start out null.
     */
    @StructClass
    public static class SfileNameEvent {
        @StructField(order=0)
        public STimeDay stBeginTime;
        @StructField(order=1)
        public STimeDay stEndTime;

        @StructField(order=2)
        public byte event;	/*AVIOCTRL_EVENTTYPE*/
        @StructField(order=3)
        public byte status;	/*不用*/
        @StructField(order=4)
        public byte[] fileName = new byte[32];
        @StructField(order=5)
        public byte[] reserved = new byte[2];

        /**
         * Decodes the 32 bytes with the default charset and trims the zero padding, as the other
         * text getters here do.
         */
        public String getFileName() {
            return new String(fileName).trim();
        }

    }


    /**
     * 12 bytes: channel and total ints, then index, endflag and count bytes and one reserved byte.
     * SMsgAVIoctrlListEventResp declares the same fields separately.
     */
    @StructClass
    public static class SMsgAVIoctrlListFileEventResp {
        @StructField(order=0)
        public int channel;

        @StructField(order=1)
        public int total;  // 总共报文的个数

        @StructField(order=2)
        public byte index; // 序号

        @StructField(order=3)
        public byte endflag; //0 表示还有数据，   1 表示到列表结尾了
        @StructField(order=4)
        public byte count;//列表实际数目。成员约束为[0-AVIOTC_LISTEVENT_MAX]
        @StructField(order=5)
        public byte[] reserved = new byte[1];


    }


    /**
     * Event codes written in hex. After 0x09 the next code is 0x10, which is 16, so 10 to 15 are
     * unused, and the list runs on to 0x15, which is 21.
     */
    public final static class ENUM_EVENTTYPE {
        public static final int AVIOCTRL_EVENT_ALL         = 0x00;
        public static final int AVIOCTRL_EVENT_MOTIONDECT   = 0x01;
        public static final int AVIOCTRL_EVENT_VIDEOLOST    = 0x02;
        public static final int AVIOCTRL_EVENT_IOALARM      = 0x03;
        public static final int AVIOCTRL_EVENT_MOTIONPASS   = 0x04;
        public static final int AVIOCTRL_EVENT_VIDEORESUME  = 0x05;
        public static final int AVIOCTRL_EVENT_IOALARMPASS  = 0x06;
        public static final int AVIOCTRL_EVENT_MOVIE        = 0x07;
        public static final int AVIOCTRL_EVENT_TIME_LAPSE   = 0x08;
        public static final int AVIOCTRL_EVENT_EMERGENCY    = 0x09;
        public static final int AVIOCTRL_EVENT_EXPT_REBOOT  = 0x10;  // 异常重启
        public static final int AVIOCTRL_EVENT_SDFAULT      = 0x11;

        public static final int AVIOCTRL_EVENT_FULLTIME_RECORDING = 0x12;
        public static final int AVIOCTRL_EVENT_PIR = 0x13; // 人体
        public static final int AVIOCTRL_EVENT_RINGBELL = 0x14; // 门铃
        public static final int AVIOCTRL_EVENT_SOUND = 0x15;
    }



    /**
     * 24 bytes: a channel int, start and end STimeDay values, event and status bytes, and 2
     * reserved bytes. Both times are initialised, so a new instance can be packed as it is.
     */
    @StructClass
    public static class SMsgAVIoctrlListEventReq {
        @StructField(order=0)
        public int channel;

        @StructField(order=1)
        public STimeDay stStartTime = new STimeDay();

        @StructField(order=2)
        public STimeDay stEndTime = new STimeDay(); // end

        @StructField(order=3)
        public byte event;  // 1 => recording 2 => alarm
        @StructField(order=4)
        public byte status;
        @StructField(order=5)
        public byte[] reserved = new byte[2];



    }




    /**
     * Same 12-byte header as SMsgAVIoctrlListFileEventResp: two ints, three single bytes and one
     * reserved byte.
     */
    @StructClass
    public static class SMsgAVIoctrlListEventResp {
        @StructField(order=0)
        public int channel;

        @StructField(order=1)
        public int total;  // 总共报文的个数

        @StructField(order=2)
        public byte index; // 序号

        @StructField(order=3)
        public byte endflag; //0 表示还有数据，   1 表示到列表结尾了
        @StructField(order=4)
        public byte count;//列表实际数目。成员约束为[0-AVIOTC_LISTEVENT_MAX]
        @StructField(order=5)
        public byte[] reserved = new byte[1];


    }


    /**
     * 8 bytes, all single bytes: control, speed, point, limit, aux, channel and 2 reserved. Here
     * channel is a byte, where most structs use an int.
     */
    @StructClass
    public static class SMsgAVIoctrlPtzCmd {
        @StructField(order=0)
        public byte control;
        @StructField(order=1)
        public byte speed;
        @StructField(order=2)
        public byte point;
        @StructField(order=3)
        public byte limit;
        @StructField(order=4)
        public byte aux;
        @StructField(order=5)
        public byte channel;
        @StructField(order=6)
        public byte[] reserve = new byte[2];
    }

    /**
     * Consecutive byte codes from 0x00 through 0x25, 38 in all; the largest is 37, so each fits a
     * signed byte.
     */
    public final static class ENUM_PTZCMD {
        public static final byte AVIOCTRL_PTZ_STOP            = 0x00;
        public static final byte AVIOCTRL_PTZ_UP              = 0x01;
        public static final byte AVIOCTRL_PTZ_DOWN            = 0x02;
        public static final byte AVIOCTRL_PTZ_LEFT            = 0x03;
        public static final byte AVIOCTRL_PTZ_LEFT_UP         = 0x04;
        public static final byte AVIOCTRL_PTZ_LEFT_DOWN       = 0x05;
        public static final byte AVIOCTRL_PTZ_RIGHT           = 0x06;
        public static final byte AVIOCTRL_PTZ_RIGHT_UP        = 0x07;
        public static final byte AVIOCTRL_PTZ_RIGHT_DOWN      = 0x08;
        public static final byte AVIOCTRL_PTZ_AUTO            = 0x09;
        public static final byte AVIOCTRL_PTZ_SET_POINT       = 0x0A;
        public static final byte AVIOCTRL_PTZ_CLEAR_POINT     = 0x0B;
        public static final byte AVIOCTRL_PTZ_GOTO_POINT      = 0x0C;
        public static final byte AVIOCTRL_PTZ_SET_MODE_START  = 0x0D;
        public static final byte AVIOCTRL_PTZ_SET_MODE_STOP   = 0x0E;
        public static final byte AVIOCTRL_PTZ_MODE_RUN       = 0x0F;
        public static final byte AVIOCTRL_PTZ_MENU_OPEN          = 0x10;
        public static final byte AVIOCTRL_PTZ_MENU_EXIT          = 0x11;
        public static final byte AVIOCTRL_PTZ_MENU_ENTER         = 0x12;
        public static final byte AVIOCTRL_PTZ_FLIP           = 0x13;
        public static final byte AVIOCTRL_PTZ_START              = 0x14;
        public static final byte AVIOCTRL_LENS_APERTURE_OPEN  = 0x15;
        public static final byte AVIOCTRL_LENS_APERTURE_CLOSE = 0x16;
        public static final byte AVIOCTRL_LENS_ZOOM_IN     = 0x17;
        public static final byte AVIOCTRL_LENS_ZOOM_OUT    = 0x18;
        public static final byte AVIOCTRL_LENS_FOCAL_NEAR  = 0x19;
        public static final byte AVIOCTRL_LENS_FOCAL_FAR   = 0x1A;
        public static final byte AVIOCTRL_AUTO_PAN_SPEED  = 0x1B;
        public static final byte AVIOCTRL_AUTO_PAN_LIMIT  = 0x1C;
        public static final byte AVIOCTRL_AUTO_PAN_START  = 0x1D;
        public static final byte AVIOCTRL_PATTERN_START    = 0x1E;
        public static final byte AVIOCTRL_PATTERN_STOP    = 0x1F;
        public static final byte AVIOCTRL_PATTERN_RUN     = 0x20;
        public static final byte AVIOCTRL_SET_AUX         = 0x21;
        public static final byte AVIOCTRL_CLEAR_AUX       = 0x22;
        public static final byte AVIOCTRL_MOTOR_RESET_POSITION = 0x23;
        public static final byte AVIOCTRL_PTZ_LEFT_RIGHT_AUTO = 0x24;
        public static final byte AVIOCTRL_PTZ_UP_DOWN_AUTO = 0x25;

    }


    /**
     * 8 bytes: a channel int and 4 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlGetAudioOutFormatReq {
        @StructField(order=0)
        public int channel;
        @StructField(order=1)
        public byte[] reserved = new byte[4];
    }

    /**
     * Adds format at order 2, continuing after the inherited orders 0 and 1, so it follows the
     * reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlGetAudioOutFormatResp extends SMsgAVIoctrlGetAudioOutFormatReq {
        @StructField(order=2)
        public int format;
    }

    /**
     * Sample width codes 0 and 1.
     */
    public static final class ENUM_AUDIO_DATABITS {
        public  final static int AUDIO_DATABITS_8  = 0;
        public  final static int AUDIO_DATABITS_16 = 1;
    }

    /**
     * Channel count codes 0 and 1.
     */
    public static final class ENUM_AUDIO_CHANNEL {
        public  final static int AUDIO_CHANNEL_MONO  = 0;
        public  final static int AUDIO_CHANNEL_STERO = 1;
    }

    /**
     * The codes are indices, not rates: 8 stands for 48000 Hz, and 0 for 8000 Hz.
     */
    public static final class ENUM_AUDIO_SAMPLERATE {
        public  final static int AUDIO_SAMPLE_8K  	= 0;	//8000Hz
        public  final static int AUDIO_SAMPLE_11K 	= 1;	//11025Hz

        public  final static int AUDIO_SAMPLE_12K 	= 2;	//12000Hz
        public  final static int AUDIO_SAMPLE_16K 	= 3;	//16000Hz

        public  final static int AUDIO_SAMPLE_22K 	= 4;	//22050Hz
        public  final static int AUDIO_SAMPLE_24K 	= 5;	//24000Hz

        public  final static int AUDIO_SAMPLE_32K 	= 6;	//32000Hz
        public  final static int AUDIO_SAMPLE_44K 	= 7;	//44100Hz

        public  final static int AUDIO_SAMPLE_48K 	= 8;	//48000Hz
    }


    /**
     * 8 bytes: a channel int, a 2-byte avChannel short and 2 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlSpeakerReq {
        // 可以让服务器端进行对讲音频解码
        @StructField(order=0)
        public int channel;
        @StructField(order=1)
        public short avChannel;
        @StructField(order=2)
        public byte[] reserved = new byte[2];
    }


    /**
     * Four reserved bytes only.
     */
    @StructClass
    public static class SMsgAVIoctrlGetSupportStreamReq {
        @StructField(order=0)
        public byte[] reserved = new byte[4];
    }

    /**
     * 8 bytes: index and channel shorts and 4 reserved bytes.
     */
    @StructClass
    public static class SStreamDef {
        @StructField(order=0)
        public short index;  // 流类型 0:master stream, 1:sub1 stream, 2:sub2 stream, .....
        @StructField(order=1)
        public short channel; // 这里的通道号用于表示设备支持一路视频时，那一路接头可用，比如第一或者第二路
        @StructField(order=2)
        public byte[] reserved = new byte[4];
    }

    /**
     * As declared, it holds a 4-byte number followed by one nested SStreamDef of 8 bytes. streams
     * has no initialiser, so it starts out null.
     */
    @StructClass
    public static class SMsgAVIoctrlGetSupportStreamResp {
        @StructField(order=0)
        public int number; // number of STREAM_DEF_T object (default:4)  // length => 8

        @StructField(order=1)
        public SStreamDef streams; // -> 应该是array
    }

    /**
     * 8 bytes: a channel int and 4 reserved bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlGetVideoModeReq {
        @StructField(order=0)
        public int channel; // 0

        @StructField(order=1)
        public byte[] reserved = new byte[4];
    }

    /**
     * 8 bytes: a channel int, a mode byte and 3 reserved bytes; SMsgAVIoctrlSetVideoModeReq uses
     * the same layout.
     */
    @StructClass
    public static class SMsgAVIoctrlGetVideoModeResp {
        @StructField(order=0)
        public int channel;
        @StructField(order=1)
        public byte mode;
        @StructField(order=2)
        public byte[] reserved = new byte[3];
    }

    @StructClass
    public static class SMsgAVIoctrlSetVideoModeReq extends SMsgAVIoctrlGetVideoModeResp {

    }

    /**
     * 8 bytes, with result where the request has mode.
     */
    @StructClass
    public static class SMsgAVIoctrlSetVideoModeResp {
        @StructField(order=0)
        public int channel;
        @StructField(order=1)
        public byte result;
        @StructField(order=2)
        public byte[] reserved = new byte[3];
    }


    /**
     * Reuses SMsgAVIoctrlGetEnvironmentReq, declared further down: a channel int plus 4 reserved
     * bytes.
     */
    @StructClass
    public static class SMsgAVIoctrlReceiveFirstIFrame extends SMsgAVIoctrlGetEnvironmentReq {

    }

    /**
     * 16 bytes: a codec_id short, four single bytes, 2 reserved bytes, then the utctime and
     * timestamp ints. The class is final, so no struct extends it.
     */
    @StructClass
    public static final class FrameInfo {


        @StructField(order=0)
        public short codec_id;

        @StructField(order=1)
        public byte flags;

        @StructField(order=2)
        public byte cam_index;

        @StructField(order=3)
        public byte onlineNum;

        @StructField(order=4)
        public byte strm_id; // 流索引 目前只传第0条

        @StructField(order=5)
        public byte[] reserve1 = new byte[2];

        @StructField(order=6)
        public int utctime;

        @StructField(order=7)
        public int timestamp; // 时间戳 ms



        /**
         * Lists every field; reserve1 goes through Arrays.toString so that its bytes are printed
         * rather than the array's identity hash.
         */
        @Override
        public String toString() {
            return "FrameInfo{" +
                    "codec_id=" + codec_id +
                    ", flags=" + flags +
                    ", cam_index=" + cam_index +
                    ", onlineNum=" + onlineNum +
                    ", strm_id=" + strm_id +
                    ", reserve1=" + Arrays.toString(reserve1) +
                    ", utctime=" + utctime +
                    ", timestamp=" + timestamp +
                    '}';
        }
    }


    /**
     * 8 bytes: a channel int and 4 reserved bytes; base of SMsgAVIoctrlReceiveFirstIFrame.
     */
    @StructClass
    public static class SMsgAVIoctrlGetEnvironmentReq {
        @StructField(order=0)
        public int channel;

        @StructField(order=1)
        public byte[] reserved = new byte[4];

    }

    /**
     * 8 bytes: a channel int, streamNo and sendAudio bytes, and 2 reserved bytes; base of the
     * motion-detect and record-duration get requests.
     */
    @StructClass
    public static class SMsgAVIoctrlAVStream {
        @StructField(order=0)
        public int channel;
        @StructField(order=1)
        public byte streamNo;
        @StructField(order=2)
        public byte sendAudio;
        @StructField(order=3)
        public byte[] reserved = new byte[2];
    }

    /**
     * 8 bytes: an int named retsult and 4 reserved bytes.
     */
    @StructClass
    public static class VSMsgGeneralResp {
        @StructField(order=0)
        public int retsult;
        @StructField(order=1)
        public byte[] reserved = new byte[4];
    }

    /**
     * 128 bytes: 32-byte user and pass fields and 64 reserved bytes.
     */
    @StructClass
    public static class VSMsgLoginReq {
        @StructField(order=0)
        public byte[] user = new byte[32];
        @StructField(order=1)
        public byte[] pass = new byte[32];
        @StructField(order=2)
        public byte[] reserved = new byte[64];

        /**
         * A null value is ignored and leaves the buffer as it was. Any other value goes through
         * string2Bytes and must fit in 32 encoded bytes; setPass follows the same rules.
         */
        public void setUser(String s) {
            if (s == null) return;
            string2Bytes(user, s);
        }

        public void setPass(String s) {
            if (s == null) return;
            string2Bytes(pass, s);
        }
    }

    /**
     * 200 bytes: abilityAI and abilityPTZ ints, seven single-byte flags, a 9-byte flag array, six
     * single-byte settings and 170 reserved bytes. SMsgAVIoctrlSetAiReq declares the identical
     * fields.
     */
    @StructClass
    public static class SMsgAVIoctrlGetAiResp {
        @StructField(order=0)
        public int abilityAI;
        @StructField(order=1)
        public int abilityPTZ;
        @StructField(order=2)
        public byte flagFaceDetect;
        @StructField(order=3)
        public byte flagFigureDetect;
        @StructField(order=4)
        public byte flagCarDetect;
        @StructField(order=5)
        public byte flagAnimalDetect;
        @StructField(order=6)
        public byte flagMoveDetect;
        @StructField(order=7)
        public byte flagAdvMoveDetect;
        @StructField(order=8)
        public byte flagFaceRecognition;
        @StructField(order=9)
        public byte[] flag = new byte[9];
        @StructField(order=10)
        public byte trackMode;
        @StructField(order=11)
        public byte trackTime;
        @StructField(order=12)
        public byte checkSize;
        @StructField(order=13)
        public byte checkSensitivity;
        @StructField(order=14)
        public byte dispRegion;
        @StructField(order=15)
        public byte dispTarget;
        @StructField(order=16)
        public byte[] reserved = new byte[170];

        // trackTime is sent as an unsigned byte
        public int getTrackTime() {
            // Masking widens the signed byte without sign extension, so a stored 0xC8, which Java
            // reads as -56, comes back as 200.
            return trackTime & 0xff;
        }

        public void setTrackTime(int value) {
            // Keeps only the low 8 bits: 200 is stored as 0xC8, and 300 becomes 44 because 300 &
            // 0xFF is 44.
            trackTime = (byte) (value & 0xff);
        }
    }

    /**
     * Same 200-byte field list as SMsgAVIoctrlGetAiResp, declared again rather than inherited.
     */
    @StructClass
    public static class SMsgAVIoctrlSetAiReq {
        @StructField(order=0)
        public int abilityAI;
        @StructField(order=1)
        public int abilityPTZ;
        @StructField(order=2)
        public byte flagFaceDetect;
        @StructField(order=3)
        public byte flagFigureDetect;
        @StructField(order=4)
        public byte flagCarDetect;
        @StructField(order=5)
        public byte flagAnimalDetect;
        @StructField(order=6)
        public byte flagMoveDetect;
        @StructField(order=7)
        public byte flagAdvMoveDetect;
        @StructField(order=8)
        public byte flagFaceRecognition;
        @StructField(order=9)
        public byte[] flag = new byte[9];
        @StructField(order=10)
        public byte trackMode;
        @StructField(order=11)
        public byte trackTime;
        @StructField(order=12)
        public byte checkSize;
        @StructField(order=13)
        public byte checkSensitivity;
        @StructField(order=14)
        public byte dispRegion;
        @StructField(order=15)
        public byte dispTarget;
        @StructField(order=16)
        public byte[] reserved = new byte[170];

        // trackTime is sent as an unsigned byte
        public int getTrackTime() {
            // Same unsigned read as in SMsgAVIoctrlGetAiResp: a stored 0xFF returns 255, not -1.
            return trackTime & 0xff;
        }

        public void setTrackTime(int value) {
            // Values 0 to 255 round-trip through getTrackTime; larger values wrap, so 256 stores
            // 0.
            trackTime = (byte) (value & 0xff);
        }
    }

    /**
     * 5 bytes: a single-byte result and 4 reserved bytes, unlike VSMsgGeneralResp, whose result is
     * a 4-byte int.
     */
    @StructClass
    public static class SMsgGeneralResp {
        @StructField(order=0)
        public byte result;
        @StructField(order=1)
        public byte[] reserved = new byte[4];
    }

    /**
     * Two ints, x and y, 8 bytes.
     */
    @StructClass
    public static class Point {
        @StructField(order=0)
        public int x;
        @StructField(order=1)
        public int y;
    }

    /**
     * width and height ints, 8 bytes; SMsgGetAlarmRectResp declares the same fields separately.
     */
    @StructClass
    public static class SMsgSetAlarmRectReq {
        @StructField(order=0)
        public int width;
        @StructField(order=1)
        public int height;
    }

    @StructClass
    public static class SMsgGetAlarmRectResp {
        @StructField(order=0)
        public int width;
        @StructField(order=1)
        public int height;
    }

    /**
     * 8 bytes: an int result and 4 reserved bytes.
     */
    @StructClass
    public static class SMsgSetAlarmRectResp {
        @StructField(order=0)
        public int result;
        @StructField(order=1)
        public byte[] reserved = new byte[4];
    }

    /**
     * 644 bytes: an int result and a 640-byte msg text field.
     */
    @StructClass
    public static class SMsgAVIoctrlShellResp {
        @StructField(order=0)
        public int result;
        @StructField(order=1)
        public byte[] msg = new byte[640];

        /**
         * Decodes all 640 bytes and trims the zero padding.
         */
        public String getMsg() {
            return new String(msg).trim();
        }
    }

    /**
     * 254 bytes: a waitEnd int and a 250-byte value text field.
     */
    @StructClass
    public static class SMsgAVIoctrlShellReq {
        @StructField(order=0)
        public int waitEnd;
        @StructField(order=1)
        public byte[] value = new byte[250];

        /**
         * Copies s through string2Bytes: more than 250 encoded bytes throws, null throws
         * NullPointerException, and bytes past the new text keep their old contents.
         */
        public void setValue(String s) {
            string2Bytes(value, s);
        }
    }

    /**
     * 20 bytes: seqNo and timeStamp ints and 12 reserved bytes; the response class reuses this
     * layout.
     */
    @StructClass
    public static class SMsgAVIoctrlHeartbeatReq {
        @StructField(order=0)
        public int seqNo;
        @StructField(order=1)
        public int timeStamp;
        @StructField(order=2)
        public byte[] reserve = new byte[12];
    }

    @StructClass
    public static class SMsgAVIoctrlHeartbeatResp extends SMsgAVIoctrlHeartbeatReq {

    }

    /**
     * 24 bytes: a 16-byte version text field, then the progress and status ints;
     * SMsgAVIoctrlUpdateProgressResp extends it unchanged.
     */
    @StructClass
    public static class SMsgAVIoctrlUpdateProgressReq {
        @StructField(order=0)
        public byte[] version = new byte[16];
        @StructField(order=1)
        public int progress;
        @StructField(order=2)
        public int status;

        /**
         * Trims the zero padding of the 16-byte version.
         */
        public String getVersion() {
            return new String(version).trim();
        }
    }

    @StructClass
    public static class SMsgAVIoctrlUpdateProgressResp extends SMsgAVIoctrlUpdateProgressReq {

    }

    /**
     * 318 bytes: an updateType int, a 64-byte md5 text field and a 250-byte urlAddr text field.
     */
    @StructClass
    public static class SMsgAVIoctrlUpdateReq {
        @StructField(order=0)
        public int updateType;
        @StructField(order=1)
        public byte[] md5 = new byte[64];
        @StructField(order=2)
        public byte[] urlAddr = new byte[250];

        /**
         * string2Bytes rules apply: the text must fit in 250 encoded bytes and must not be null.
         */
        public void setUrlAddr(String s) {
            string2Bytes(urlAddr, s);
        }

        /**
         * The text must fit in 64 encoded bytes, or the copy throws.
         */
        public void setMd5(String s) {
            string2Bytes(md5, s);
        }
    }

    /**
     * 2 bytes: enableIn and enableOut.
     */
    @StructClass
    public static class SMsgAVIoctrlAudioDevice {
        @StructField(order=0)
        public byte enableIn;
        @StructField(order=1)
        public byte enableOut;
    }

    /**
     * 156 bytes of annotated fields. Counting field sizes, jsonOffset sits at byte 63 and jsonLen
     * at bytes 64 to 67.
     */
    @StructClass
    public static class SMsgAVIoctrlGetCapacityResp {
        @StructField(order=0)
        public byte devType;
        @StructField(order=1)
        public byte netFamily;
        @StructField(order=2)
        public byte serverID;
        @StructField(order=3)
        public byte language;
        @StructField(order=4)
        public int odmID;
        @StructField(order=5)
        public byte[] hid = new byte[32];
        @StructField(order=6)
        public byte[] reserve1 = new byte[23];
        @StructField(order=7)
        public byte jsonOffset;
        /**
         * Kept as raw bytes rather than an int. bytesToIntLittleEndian turns these four bytes into
         * an int; for example, {0x00, 0x01, 0x00, 0x00} gives 256.
         */
        @StructField(order=8)
        public byte[] jsonLen = new byte[4];
        @StructField(order=9)
        public byte suportPTZ;
        @StructField(order=10)
        public byte suportAudioIn;
        @StructField(order=11)
        public byte suportAudioOut;
        @StructField(order=12)
        public byte suportStorage;
        @StructField(order=13)
        public int panoramaMode;
        @StructField(order=14)
        public byte[] version = new byte[16];
        @StructField(order=15)
        public byte[] model = new byte[16];
        @StructField(order=16)
        public int suportChannelNum;
        @StructField(order=17)
        public int manufacture;
        @StructField(order=18)
        public byte supportPir;
        @StructField(order=19)
        public byte supportDemolAlarm;
        @StructField(order=20)
        public byte supportWakeUpControl;
        @StructField(order=21)
        public byte supportOpenDoor;
        @StructField(order=22)
        public byte is_owner;
        @StructField(order=23)
        public byte isupportLight;
        @StructField(order=24)
        public byte obs;
        @StructField(order=25)
        public byte supportAIAlarm;
        @StructField(order=26)
        public byte[] reserve2 = new byte[32];

        // not part of the packed struct
        public String capacityJson;

        /**
         * Trims the zero padding of the 32-byte hid; getVersion and getModel do the same for their
         * 16-byte fields.
         */
        public String getHid() {
            return new String(hid).trim();
        }

        public String getVersion() {
            return new String(version).trim();
        }

        public String getModel() {
            return new String(model).trim();
        }

        /**
         * Returns null until setCapacityJson assigns a value.
         */
        public String getCapacityJson() {
            return capacityJson;
        }

        public void setCapacityJson(String capacityJson) {
            this.capacityJson = capacityJson;
        }
    }

    /**
     * 8 bytes: an event int and 4 reserved bytes. The SUBMSG_EVENT_* constants are static and
     * unannotated, so they take no space in the packed form.
     */
    @StructClass
    public static class SMsgSubscribeReq {
        public static final int SUBMSG_EVENT_NONE = 0;
        public static final int SUBMSG_EVENT_ALARM = 1;
        public static final int SUBMSG_EVENT_AI = 2;

        @StructField(order=0)
        public int event;
        @StructField(order=1)
        public byte[] reserved = new byte[4];
    }

    /**
     * 28 bytes: event, body_len and ext_len ints and 16 reserved bytes.
     */
    @StructClass
    public static class VSMsgAiHeader {
        @StructField(order=0)
        public int event;
        @StructField(order=1)
        public int body_len;
        @StructField(order=2)
        public int ext_len;
        @StructField(order=3)
        public byte[] reserved = new byte[16];
    }

    /**
     * 152 bytes: a upf_type int, a 128-byte fileName, 4 reserved bytes, then the pos_offset and
     * fileSize longs. Counting sizes, the reserved bytes bring the first long to offset 136, a
     * multiple of 8.
     */
    @StructClass
    public static class VSMsgUploadFileReq {
        @StructField(order=0)
        public int upf_type;
        @StructField(order=1)
        public byte[] fileName = new byte[128];
        @StructField(order=2)
        public byte[] reserved = new byte[4];
        @StructField(order=3)
        public long pos_offset;
        @StructField(order=4)
        public long fileSize;
    }

    /**
     * 16 bytes: two 64-bit values, result and file_id.
     */
    @StructClass
    public static class VSMsgUploadFileResp {
        @StructField(order=0)
        public long result;
        @StructField(order=1)
        public long file_id;
    }

    /**
     * 16 bytes: an int result, 4 reserved bytes, then the 64-bit file_id at offset 8.
     */
    @StructClass
    public static class VSMsgFileTransmitResp {
        @StructField(order=0)
        public int result;
        @StructField(order=1)
        public byte[] reserved = new byte[4];
        @StructField(order=2)
        public long file_id;
    }

    /**
     * 16 bytes: a flag_end byte, 7 reserved bytes and the 64-bit file_id at offset 8.
     */
    @StructClass
    public static class VSMsgFileTransmit {
        @StructField(order=0)
        public byte flag_end;
        @StructField(order=1)
        public byte[] reserved = new byte[7];
        @StructField(order=2)
        public long file_id;
    }

    /**
     * 24 bytes: an int result, 4 reserved bytes, then the fileSize and file_id longs.
     */
    @StructClass
    public static class VSMsgDownloadFileResp {
        @StructField(order=0)
        public int result;
        @StructField(order=1)
        public byte[] reserved = new byte[4];
        @StructField(order=2)
        public long fileSize;
        @StructField(order=3)
        public long file_id;
    }

    /**
     * 152 bytes: a 128-byte filename, the pos_offset and file_id longs, and 8 reserved bytes. No
     * setter exists, so callers fill filename directly.
     */
    @StructClass
    public static class VSMsgDownloadFileReq {
        @StructField(order=0)
        public byte[] filename = new byte[128];
        @StructField(order=1)
        public long pos_offset;
        @StructField(order=2)
        public long file_id;
        @StructField(order=3)
        public byte[] reserved = new byte[8];
    }



    /**
     * Video codes run from 0x4C to 0x50 and most audio codes from 0x88 to 0x8F, with OPUS apart at
     * 0xE1. The audio codes exceed 0x7F, so they would be negative in a signed byte, but they fit
     * a short or an int unchanged.
     */
    public final static class ENUM_CODECID {
        public final static int      MEDIA_CODEC_UNKNOWN     = 0x00;

        // Video
        public final static int      MEDIA_CODEC_VIDEO_MPEG4 = 0x4C; /* MPEG4				*/
        public final static int      MEDIA_CODEC_VIDEO_H263  = 0x4D; /* SORENSON H263		*/
        public final static int      MEDIA_CODEC_VIDEO_H264  = 0x4E; /* H264					*/
        public final static int      MEDIA_CODEC_VIDEO_MJPEG = 0x4F;
        public final static int      MEDIA_CODEC_VIDEO_HEVC  = 0x50;

        // Audio
        public final static int      MEDIA_CODEC_AUDIO_AAC   = 0x88; /* AAC					*/
        public final static int      MEDIA_CODEC_AUDIO_G711U = 0x89; /* G.711 u-Law			*/
        public final static int      MEDIA_CODEC_AUDIO_G711A = 0x8a; /* G.711 a-Law			*/
        public final static int      MEDIA_CODEC_AUDIO_ADPCM = 0x8B; /* ADPCM	( DVI4 )	*/
        public final static int      MEDIA_CODEC_AUDIO_PCM   = 0x8C; /* Raw data				*/
        public final static int      MEDIA_CODEC_AUDIO_SPEEX = 0x8d;
        public final static int      MEDIA_CODEC_AUDIO_MP3   = 0x8e;
        public final static int      MEDIA_CODEC_AUDIO_G726  = 0x8f;
        public final static int      MEDIA_CODEC_AUDIO_OPUS  = 0xe1;
    }

    /**
     * Frame flag codes 0 to 3, where 0 is the playback value.
     */
    public final static class ENUM_FRAMEFLAG {
        public final static int IPC_FRAME_FLAG_PBFRAME          = 0; //for play back
        public final static int IPC_FRAME_FLAG_IFRAME   		= 0x01;
        public final static int IPC_FRAME_FLAG_MD       		= 0x02;
        public final static int IPC_FRAME_FLAG_IO       		= 0x03;
    }

    /**
     * Record type codes 0 to 4. OFF is 0, so a recordType field never set on a new struct reads as
     * OFF.
     */
    public final static class ENUM_RECORD_TYPE {
        public  final static int AVIOTC_RECORDTYPE_OFF 		= 0;
        public  final static int AVIOTC_RECORDTYPE_FULLTIME 	= 1;
        public  final static int AVIOTC_RECORDTYPE_ALARM 	= 2;
        public  final static int AVIOTC_RECORDTYPE_MANUAL 	= 3;
        public  final static int AVIOTC_RECORDTYPE_SCHEDULE 	= 4;
    }

}
