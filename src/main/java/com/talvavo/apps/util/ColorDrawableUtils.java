/*
 * Recolors icon bitmaps by painting one color over every non-transparent pixel while keeping each
 * pixel's alpha, for menu items and image views. Each getHolo and getHoloLight variant only picks
 * a color and passes it to setActionIconColor. The Holo family paints 0xFFFFFF-based colors and
 * the Holo Light family 0x333333-based ones, with a higher alpha byte for enabled than for
 * disabled. Drawables that are not BitmapDrawables come back untinted.
 */
package com.talvavo.apps.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.apps.store.TalvavoApplication;

public class ColorDrawableUtils {
	public static Drawable getHoloIcon(int res_id){
		return getHoloIconEnable(res_id);
	}
	public static Drawable getHoloIconEnable(int res_id){
		return setActionIconColor(res_id,0xCCFFFFFF);
	}
	public static Drawable getHoloIconDisable(int res_id){
		return setActionIconColor(res_id,0x4CFFFFFF);
	}

	public static Drawable getHoloLightIcon(int res_id){
		return getHoloLightIconEnable(res_id);
	}
	public static Drawable getHoloLightIconEnable(int res_id){
		return setActionIconColor(res_id,0xCC333333);
	}
	public static Drawable getHoloLightIconDisable(int res_id){
		return setActionIconColor(res_id,0x4C333333);
	}
	public static Drawable getHoloIcon(Drawable drawable){
		return getHoloIconEnable(drawable);
	}
	public static Drawable getHoloIconEnable(Drawable drawable){
		return setActionIconColor(drawable,0xCCFFFFFF);
	}
	public static Drawable getHoloIconDisable(Drawable drawable){
		return setActionIconColor(drawable,0x4CFFFFFF);
	}

	public static Drawable getHoloLightIcon(Drawable drawable){
		return getHoloLightIconEnable(drawable);
	}
	public static Drawable getHoloLightIconEnable(Drawable drawable){
		return setActionIconColor(drawable,0xCC333333);
	}
	public static Drawable getHoloLightIconDisable(Drawable drawable){
		return setActionIconColor(drawable,0x4C333333);
	}
	
	/**
	 * Loads the resource once to check its type; a non-bitmap result is answered with a second,
	 * separately loaded drawable.
	 */
	public static Drawable setActionIconColor(int res_id, int color) {
		Resources res=TalvavoApplication.getAppContext().getResources();
		Drawable maskDrawable = res.getDrawable(res_id);		
		if( !(maskDrawable instanceof BitmapDrawable)){
			return res.getDrawable(res_id);//nothing we can do.
		}
		return setActionIconColor(maskDrawable,color);
	}
	public static Drawable setActionIconColor(Drawable maskDrawable, int color) {
		if( !(maskDrawable instanceof BitmapDrawable)){
			return maskDrawable;//nothing we can do.
		}
		// A zero color would paint nothing under SRC_ATOP, so it is replaced with opaque white.
		if(color == 0x0){
			color = 0xFFFFFFFF;
		}
		Resources res=TalvavoApplication.getAppContext().getResources();
		Bitmap maskBitmap = ((BitmapDrawable) maskDrawable).getBitmap();
		    
	    int width = maskBitmap.getWidth();
	    int height = maskBitmap.getHeight();
	    
	    // Create a mutable mask bitmap with the same mask
	    Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    // The icon is first drawn into a new ARGB_8888 bitmap, so the input bitmap itself is never
	    // modified.
	    Canvas canvas = new Canvas(outBitmap);
	    canvas.drawBitmap(maskBitmap, 0, 0, null);
	    
	    // paint the color on top of the mask
	    Paint maskedPaint = new Paint();
	    maskedPaint.setColor(color);
	    // SRC_ATOP draws the color only where the copied icon already has alpha and keeps that
	    // alpha, so a half-transparent edge pixel stays half-transparent but takes the new color.
	    maskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
	    canvas.drawRect(0, 0, width, height, maskedPaint);
	    BitmapDrawable outDrawable= new BitmapDrawable(res, outBitmap);
	    return outDrawable;
	}
	/**
	 * Replaces each item's icon with its enabled Holo tint; items whose icons are not bitmaps keep
	 * the same drawable.
	 */
	public static void setActionBarHoloIcon(Menu menu){
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			mi.setIcon(ColorDrawableUtils.getHoloIcon(mi.getIcon()));
		}
	}
	/**
	 * Assumes view_id names an ImageView inside v; any other view type fails the cast.
	 */
	public static void setHoloIcon(View v,int view_id,int drawable_id){
	    ((ImageView)v.findViewById(view_id)).setImageDrawable(ColorDrawableUtils.getHoloIcon(drawable_id));
	}
	public static void setHoloLightIcon(View v,int view_id,int drawable_id){
	    ((ImageView)v.findViewById(view_id)).setImageDrawable(ColorDrawableUtils.getHoloLightIcon(drawable_id));
	}
}
