package com.tm.autotest;

import com.tm.monitoring.Monitor;
import com.tm.util.SettingsStore;

import org.json.JSONObject;

/**
 * 即数据测试的配置信息。根据服务器传来的数据解析并存储。
 * the Configuration of the Data test. parsed and stored from the Data taken from the server.
 *
 */
public final class TestConfig extends SettingsStore {
    /**
     * defaultConnType is 2, an index into ConnType.values(), so an unset type reads as THREE.
     */
    private static final int defaultConnType;
    private static final String[] emptyStringArray;

    /**
     * the enum type of Connection
     */
    public static final class ConnType {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
        private static final int[] valuesArray = new int[]{ONE, TWO, THREE};

        /**
         * Returns a copy so callers cannot change the shared table.
         */
        public static int[] values(){
            return valuesArray.clone();
        }
    }

    static {
        defaultConnType = ConnType.THREE - 1;
        emptyStringArray = new String[0];
    }

    /**
     * 构造函数，通过传入的json对象，将json类型的数据转换成本地数据类型
     * @param json 服务器传过来的配置信息的json类型变量
     */
    public TestConfig(JSONObject json) {
        try {
            // Null or empty JSON leaves every setting at its getter default. Keys are read in this
            // order, and the first exception is logged and ends parsing, so later keys stay unset.
            if (json == null || json.length() <= 0) {
                return;
            }
            String val;
            if (json.has(TM_CORE_DATA_CONN_TYPE)) {
                // The JSON value is an index into {1, 2, 3} and one is subtracted, so 0, 1 and 2
                // are stored unchanged. Any other value throws ArrayIndexOutOfBoundsException and
                // stops parsing.
                this.put(TM_CORE_DATA_CONN_TYPE, Integer.valueOf(ConnType.values()[json.optInt(TM_CORE_DATA_CONN_TYPE, defaultConnType)] - 1));
            }
            if (json.has(TM_CORE_DATA_TIMEOUT)) {
                this.put(TM_CORE_DATA_TIMEOUT, Integer.valueOf(json.optInt(TM_CORE_DATA_TIMEOUT, -1)));
            }
            if (json.has(TM_CORE_DATA_CONN_RAT_SUBTYPE)) {
                this.put(TM_CORE_DATA_CONN_RAT_SUBTYPE, json.optInt(TM_CORE_DATA_CONN_RAT_SUBTYPE, -1));
            }
            if (json.has(TM_CORE_DATA_CONN_RAT_FAMILIY)) {
                this.put(TM_CORE_DATA_CONN_RAT_FAMILIY, json.optInt(TM_CORE_DATA_CONN_RAT_FAMILIY, -1));
            }
            if (json.has(TM_CORE_DATA_TRANS_DELAY)) {
                this.put(TM_CORE_DATA_TRANS_DELAY, Long.valueOf(json.optLong(TM_CORE_DATA_TRANS_DELAY, -1)));
            }
            if (json.has(TM_CORE_DATA_BATTLIMIT)) {
                this.put(TM_CORE_DATA_BATTLIMIT, json.optInt(TM_CORE_DATA_BATTLIMIT, -1));
            }
            if (json.has(CORE_DATA_RAT_EXCL)) {
                val = json.optString(CORE_DATA_RAT_EXCL);
                // Takes "|"-separated integers, e.g. "13|20" becomes [13, 20]. A non-numeric entry
                // throws and is caught. Input made only of separators, such as "||", splits to an
                // empty array and stores nothing.
                if (val.length() > 0) {
                    String[] multiples = val.split("\\|");
                    if (multiples.length > 0) {
                        int[] arr = new int[multiples.length];
                        for (int i = 0; i < multiples.length; i++) {
                            arr[i] = new Integer(multiples[i]);
                        }
                        this.setExcludedRats(arr);
                    }
                }
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    /**
     * 空的构造函数。
     */
    public TestConfig() {
    }

    /**
     * 即返回配置的连接类型。
     * @return 配置的连接类型。
     */
    private int getConnType() {
        // The stored index maps back to 1..3. toJson and appendTo subtract one, so they write the
        // value that was parsed, or 2 when unset.
        return ConnType.values()[this.getInt(TM_CORE_DATA_CONN_TYPE, defaultConnType)];
    }


    /**
     * 数据传送的最小时间间隔，此处间隔指的是同一类数据连续传输的延时
     * @return 测试任务的传输延时，单位为毫秒
     */
    public final long getTransDelay() {
        return this.getLong(TM_CORE_DATA_TRANS_DELAY, -1);
    }

    /**
     * 设置不需要数据测试的rat类型。
     * @param exclList 不需要测试的rat列表。
     */
    private void setExcludedRats(int[] exclList) {
        // Stored as strings under CORE_DATA_RAT_EXCL.
        String[] stringArray = new String[exclList.length];
        for (int i = 0; i < stringArray.length; i++) {
            stringArray[i] = String.valueOf(exclList[i]);
        }
        this.put(CORE_DATA_RAT_EXCL, stringArray);
    }

    /**
     * 获取不需要数据测试的rat列表（从tm.core.data.rat.excl读取）。
     * @return 不需要测试的rat类型列表。
     */
    public final int[] getRatSubtypes() {

        // A non-numeric element makes Integer.valueOf throw NumberFormatException to the caller.
        String[] sTypes = this.getStringArray(CORE_DATA_RAT_EXCL, emptyStringArray);
        int[] arr = new int[sTypes.length];
        if (sTypes.length > 0) {
            for (int i = 0; i < sTypes.length; i++) {
                arr[i] = Integer.valueOf(sTypes[i]);
            }
        }
        return arr;
    }

    /**
     * 将不需要数据测试的rat列表序列化为字符串返回。
     *
     * @return 序列化后的rat列表字符串
     */
    private String serializeExcludedRats() {

        // Values are joined with "|", e.g. [13, 20] gives "13|20", as the constructor parses them.
        String excl = new String();
        int[] rats = this.getRatSubtypes();
        for (int i = 0; i < rats.length; i++) {
            excl += (i > 0 ? "|" : "") + String.valueOf(rats[i]);
        }
        return excl;
    }

    /**
     * 返回此实例的JSONObject表示形式。
     *
     * @return JSON字符串
     */
    public final JSONObject toJson() {

        JSONObject result = new JSONObject();

        // A failure part way is logged and the partly filled object is returned.
        try {
            result.put(TM_CORE_DATA_CONN_TYPE, getConnType() - 1);
            result.put(TM_CORE_DATA_TIMEOUT, getInt(TM_CORE_DATA_TIMEOUT, -1));
            result.put(TM_CORE_DATA_CONN_RAT_SUBTYPE, getInt(TM_CORE_DATA_CONN_RAT_SUBTYPE, -1));
            result.put(TM_CORE_DATA_CONN_RAT_FAMILIY, getInt(TM_CORE_DATA_CONN_RAT_FAMILIY, -1));
            result.put(TM_CORE_DATA_TRANS_DELAY, getTransDelay());
            result.put(TM_CORE_DATA_BATTLIMIT, getInt(TM_CORE_DATA_BATTLIMIT, -1));
            result.put(CORE_DATA_RAT_EXCL, serializeExcludedRats());

        } catch (Exception e) {
            Monitor.logException(e);
        }
        return result;

    }

    /**
     * 将此实例添加到提供的SB实例的末尾。
     *
     * @param sb 要添加此实例转储的StringBuilder对象。
     */
    public final void appendTo(StringBuilder sb) {

        // For an empty config this writes dataCfg{ct{2}cto{-1}sub{-1}fam{-1}del{-1}bl{-1}excl{}}.
        sb.append("dataCfg").append('{');
        sb.append("ct").append('{').append(getConnType() - 1).append('}');
        sb.append("cto").append('{').append(getInt(TM_CORE_DATA_TIMEOUT, -1)).append('}');
        sb.append("sub").append('{').append(getInt(TM_CORE_DATA_CONN_RAT_SUBTYPE, -1)).append('}');
        sb.append("fam").append('{').append(getInt(TM_CORE_DATA_CONN_RAT_FAMILIY, -1)).append('}');
        sb.append("del").append('{').append(getTransDelay()).append('}');
        sb.append("bl").append('{').append(getInt(TM_CORE_DATA_BATTLIMIT, -1)).append('}');
        sb.append("excl").append('{').append(serializeExcludedRats()).append('}');
        sb.append('}');

    }

    /**
     * These strings are the keys read from server JSON and written by toJson. Changing any of them
     * changes which fields are read and written.
     */
    public static final String TM_CORE_DATA_CONN_RAT_FAMILIY = "tm.core.data.conn.rat.familiy";   //网络制式
    public static final String TM_CORE_DATA_CONN_RAT_SUBTYPE = "tm.core.data.conn.rat.subtype";   //network type
    public static final String TM_CORE_DATA_TRANS_DELAY = "tm.core.data.conn.trans.delay";    //自动化传送数据的最小时间间隔
    public static final String TM_CORE_DATA_CONN_TYPE = "tm.core.data.conn.type";               //连接类型
    public static final String TM_CORE_DATA_TIMEOUT = "tm.core.data.timeout";                 //数据传输超时时间
    public static final String TM_CORE_DATA_BATTLIMIT = "tm.core.data.battlimit";             //自动化测试的电量阈值
    public static final String CORE_DATA_RAT_EXCL = "tm.core.data.rat.excl";                   //非测试网络类型

}
