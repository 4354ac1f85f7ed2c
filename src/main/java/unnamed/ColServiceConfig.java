/*
 * Holds the base URL and the legacy and webinar flags for one service, defaulting to legacy true
 * and webinar false; the protected constructor limits creation to same-package code such as
 * ColServiceConfigFactory, or subclasses.
 */
package unnamed;

public class ColServiceConfig implements ServiceType
{
    private String baseUrl;
    private boolean legacy = true;
    private boolean webinar = false;

    protected ColServiceConfig() {}

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public void setLegacy(boolean legacy)
    {
        this.legacy = legacy;
    }

    @Override
    public boolean isLegacy()
    {
        return this.legacy;
    }

    public void setWebinar(boolean webinar)
    {
        this.webinar = webinar;
    }

    @Override
    public boolean isWebinar()
    {
        return this.webinar;
    }


    @Override
    public String toString()
    {
        return "COLService: BaseURL ["+this.baseUrl+"], isLegacy [" + this.legacy + "}, isWebinar ["+this.webinar+"]";
    }

}
