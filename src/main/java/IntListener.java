/**
 * Callback that receives one int value for each event.
 */
public interface IntListener
{

    public abstract void onEvent(int i);
}
