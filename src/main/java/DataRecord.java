/**
 * 一个标志字节与一组数值的简单数据持有类。
 */
public final class DataRecord {

    /**
     * Both fields are public and unset here, so bounds is null until assigned.
     */
    public byte flag;
    public short[] bounds;

}
