/*
 * One view root: its title and raw hierarchy bytes, Base64 in JSON.
 */
package dto;

public class ViewRootState {
    public String title;
    public byte[] data;
}
