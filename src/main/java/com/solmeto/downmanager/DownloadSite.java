/*
 * Holds the configuration of one download site as a plain bean that both Firebase Realtime
 * Database and Gson can map. The SerializedName keys repeat the field names for Gson,
 * IgnoreExtraProperties lets Firebase skip stored keys that have no matching field, and Keep stops
 * code shrinking from renaming or removing the members that reflection needs. Firebase builds
 * instances through the public no-argument constructor and the getter and setter pairs. The full
 * constructor sets every field except hash in one call.
 */
package com.solmeto.downmanager;

import androidx.annotation.Keep;

import java.io.Serializable;

import com.google.firebase.database.IgnoreExtraProperties;

import com.google.gson.annotations.SerializedName;

@IgnoreExtraProperties
@Keep
public class DownloadSite implements Serializable
{
    /**
     * Taken from System.identityHashCode of this instance when it is created, so it does not come
     * from the site's content: two instances with equal fields normally get different values.
     * Identity hash codes are not guaranteed to be unique, and no constructor or setter here
     * changes the value.
     */
    @SerializedName( "hash" )
    private final int      hash = System.identityHashCode( this );

    @SerializedName( "site_index" )
    private int            site_index;

    @SerializedName( "isDisable" )
    private boolean        isDisable;

    @SerializedName( "name" )
    private String         name;

    @SerializedName( "pattern_url" )
    private String         pattern_url;

    @SerializedName( "remaining_time_pattern" )
    private String         remaining_time_pattern;

    @SerializedName( "time_format" )
    private int            time_format;

    @SerializedName( "real_pattern_url" )
    private String         real_pattern_url;

    @SerializedName( "token_pattern" )
    private String         token_pattern;

    @SerializedName( "name_token" )
    private String         name_token;

    @SerializedName( "title_pattern" )
    private String         title_pattern;

    @SerializedName( "premium_message" )
    private String         premium_message;

    @SerializedName( "additional_NamesValues" )
    private String         additional_NamesValues;

    @SerializedName( "size_pattern" )
    private String         size_pattern;
    
    /**
     * Firebase needs this constructor because it creates the object first and fills it through
     * setters afterwards. Until then every field keeps its Java default of 0, false or null.
     */
    public DownloadSite()
    {
    }

    /**
     * Copies each argument into the field of the same name. hash is not a parameter because its
     * initializer has already set it.
     */
    public DownloadSite( int site_index,
                         boolean isDisable,
                         String name,
                         String pattern_url,
                         String remaining_time_pattern,
                         int time_format,
                         String real_pattern_url,
                         String token_pattern,
                         String name_token,
                         String title_pattern,
                         String premium_message,
                         String additional_NamesValues,
                         String size_pattern )
    {
        this.site_index = site_index;
        this.isDisable = isDisable;
        this.name = name;
        this.pattern_url = pattern_url;
        this.remaining_time_pattern = remaining_time_pattern;
        this.time_format = time_format;
        this.real_pattern_url = real_pattern_url;
        this.token_pattern = token_pattern;
        this.name_token = name_token;
        this.title_pattern = title_pattern;
        this.premium_message = premium_message;
        this.additional_NamesValues = additional_NamesValues;
        this.size_pattern = size_pattern;
    }

    public String getAdditional_NamesValues()
    {
        return additional_NamesValues;
    }

    public String getName()
    {
        return name;
    }

    public String getName_token()
    {
        return name_token;
    }

    public String getPattern_url()
    {
        return pattern_url;
    }

    public String getPremium_message()
    {
        return premium_message;
    }

    public String getReal_pattern_url()
    {
        return real_pattern_url;
    }

    public String getRemaining_time_pattern()
    {
        return remaining_time_pattern;
    }

    public int getSite_index()
    {
        return site_index;
    }

    public String getSize_pattern()
    {
        return size_pattern;
    }

    public int getTime_format()
    {
        return time_format;
    }

    public String getTitle_pattern()
    {
        return title_pattern;
    }

    public String getToken_pattern()
    {
        return token_pattern;
    }

    /**
     * By JavaBeans naming, isDisable and setDisable describe a property called disable, not
     * isDisable, which differs from the Gson key given on the field.
     */
    public boolean isDisable()
    {
        return isDisable;
    }

    public void setAdditional_NamesValues( String additional_NamesValues )
    {
        this.additional_NamesValues = additional_NamesValues;
    }

    public void setDisable( boolean disable )
    {
        isDisable = disable;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setName_token( String name_token )
    {
        this.name_token = name_token;
    }

    public void setPattern_url( String pattern_url )
    {
        this.pattern_url = pattern_url;
    }

    public void setPremium_message( String premium_message )
    {
        this.premium_message = premium_message;
    }

    public void setReal_pattern_url( String real_pattern_url )
    {
        this.real_pattern_url = real_pattern_url;
    }

    public void setRemaining_time_pattern( String remaining_time_pattern )
    {
        this.remaining_time_pattern = remaining_time_pattern;
    }

    public void setSite_index( int site_index )
    {
        this.site_index = site_index;
    }

    public void setSize_pattern( String size_pattern )
    {
        this.size_pattern = size_pattern;
    }

    public void setTime_format( int time_format )
    {
        this.time_format = time_format;
    }

    public void setTitle_pattern( String title_pattern )
    {
        this.title_pattern = title_pattern;
    }

    public void setToken_pattern( String token_pattern )
    {
        this.token_pattern = token_pattern;
    }

}
