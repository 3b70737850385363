package info.fenmelio.instasave.Model;

/**
 * One photo of a grid: the low-resolution url drawn in the tile and the standard-resolution url
 * that is saved or zoomed.
 */
public class thumbnail
{
    String thumburl;
    String originalurl;

    public String getThumburl()
    {
        return thumburl;
    }

    public void setThumburl(String thumburl)
    {
        this.thumburl = thumburl;
    }

    public String getOriginalurl()
    {
        return originalurl;
    }

    public void setOriginalurl(String originalurl)
    {
        this.originalurl = originalurl;
    }
}
