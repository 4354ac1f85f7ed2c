/*
 * Contract implemented by MarketInfoService for fetching version info and the market info list.
 */
package unnamed;

public interface MarketInfoApi
{
    void fetchVersionInfo(ResponseCallback callback);
    void fetchMarketInfoList(ResponseCallback callback);
}
