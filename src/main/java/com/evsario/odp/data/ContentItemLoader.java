/*
 * Loads one content card by id. It first tries the category currently stored in the shared
 * currentCategory field, and only then goes through ContentLoader's cache and network path.
 */
package com.evsario.odp.data;

import android.content.Context;

import com.evsario.ussdmenu.entertainment.BaseItem;

public class ContentItemLoader extends ContentLoader
{
    private int id;
    private int iconSize, bgsize;

    public ContentItemLoader (Context context, int id, int iconSize, int bgsize, boolean testData)
    {
        super(context);
        this.id = id;
        this.iconSize = iconSize;
        this.bgsize = bgsize;
    }

    @Override
    protected String getRequestUrl ()
    {
        StringBuilder sb = new StringBuilder(Storage.getInstance().getBaseEntertainmentUrl());
        // Same parameter scheme as CategoryLoader, but with the card prefix and without page or
        // limit; iconsize and bgsize are added only when positive.
        sb.append("card%3C%3Eid=").append(id);
        sb.append("!!platform=").append(Storage.getInstance().getPlatform());
        sb.append("!!lang=").append(Storage.getInstance().getSelectedLanguage());
        if (iconSize > 0)
        {
            sb.append("!!iconsize=").append(iconSize);
        }
        if (bgsize > 0)
        {
            sb.append("!!bgsize=").append(bgsize);
        }
        if (testData)
        {
            sb.append("!!test=1");
        }
        return sb.toString();
    }

    @Override
    public BaseItem loadInBackground ()
    {
        // Попробуй сократить обращения к серверу
        // Ищи в текущей категории
        if (currentCategory != null)
        {
            // A hit returns the object held in the category itself, with no cache file read and no
            // request made.
            BaseItem item = currentCategory.getItemById(id);
            if (item != null)
            {
                return item;
            }
        }

        return super.loadInBackground();
    }

}
