/*
 * Holds one user as the following and followers lists need it: the id, picture url and name, set
 * through setters and each null until set; FuserAdpter reads the name and picture to draw a row.
 */
package info.fenmelio.instasave.Model;

/**
 * One row of the following and followers lists.
 */
public class Fusers
{
    String userid;
    String profile_picture;
    String username;

    public String getUserid()
    {
        return userid;
    }

    public void setUserid(String userid)
    {
        this.userid = userid;
    }

    public String getProfile_picture()
    {
        return profile_picture;
    }

    public void setProfile_picture(String profile_picture)
    {
        this.profile_picture = profile_picture;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }
}
