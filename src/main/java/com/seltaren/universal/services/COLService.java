/*
 * Describes one collaboration service: its base URL and whether it is legacy and a webinar.
 * COLServiceFactory fills it through the setters, and callers read it through ICOLService.
 */
package com.seltaren.universal.services;

public class COLService implements ICOLService
{
    private String _baseURL;
    private boolean _isLegacy;
    private boolean _isWebinar;

    /**
     * The defaults describe a legacy, non-webinar service with no URL. The protected constructor
     * limits creation to this package and to subclasses.
     */
    protected COLService()
    {
        _isLegacy = true;
        _isWebinar = false;
    }

    public String getBaseURL()
    {
        return _baseURL;
    }

    public boolean isLegacy()
    {
        return _isLegacy;
    }

    public boolean isWebinar()
    {
        return _isWebinar;
    }

    public void setBaseURL(String baseURL)
    {
        _baseURL = baseURL;
    }

    public void setLegacy(boolean isLegacy)
    {
        _isLegacy = isLegacy;
    }

    public void setWebinar(boolean isWebinar)
    {
        _isWebinar = isWebinar;
    }

    @Override
    public String toString()
    {
        return "COLService: BaseURL ["
                + _baseURL + "], isLegacy ["
                + _isLegacy + "}, isWebinar ["
                + _isWebinar + "]";
    }

}
