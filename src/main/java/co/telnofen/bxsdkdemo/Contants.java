/*
 * Constants: an SDK identifier and the default start page MainActivity loads.
 */
package co.telnofen.bxsdkdemo;

public class Contants  {
    public static final String ID  =  "YOUR_SDK_ID";

    public static final String url =  "http://www.shop.example/wz.php";

}
