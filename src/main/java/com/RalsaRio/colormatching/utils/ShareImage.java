/*
 * Turns a raw RGBA byte capture into an Android Bitmap and shares it as a JPEG. The constructor
 * packs each four-byte pixel into an int. Run then converts those ints in place to Bitmap's ARGB
 * order, writes the JPEG into a new MediaStore image entry and offers it through the system
 * chooser. startDefaultAppOrPromptUserForSelection starts from a Bitmap it is given, lists the
 * matching send targets itself, and either sends the image straight to the picked activity or
 * hands it to shareFB. mContext serves every content resolver, package manager and activity call,
 * and shareFB also needs it to be an Activity.
 */
package com.RalsaRio.colormatching.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareImage 
{
    /**
     * Packed pixels, one int per pixel in row-major order; they are RGBA until CreateBitmap
     * rewrites them as ARGB.
     */
    private int[] imageBuffer = null;        
    private int imageWidth = 0;
    private int imageHeight = 0;
    private Context mContext;
    private String shareText;
    private String title;
    	
    /**
     * buffer must hold at least width*height*4 bytes in RGBA order, or the loop throws
     * ArrayIndexOutOfBoundsException; a width or height of zero leaves an empty pixel array.
     */
    public ShareImage (byte[] buffer, int width, int height, Context context, String shareText, String title){
        
    	int size = width*height;
    	mContext = context;
    	imageWidth = width;
        imageHeight = height;
        imageBuffer = new int[size];
        this.shareText=shareText;
        this.title=title;
        
        int i = 0;
        int bufferIndex = 0;
        for (i = 0; i < size; i++)
        {
        	// The trick is do to the following:
        	// - OpenGL gives us an array of type 'byte', where consecutive indices are the RGBA values,
        	//      e.g. [0] = R, [1] = G, [2] = B, [3] = A    and   [4] = R, [5] = G, [6] = B, [7] = A etc
        	// - each pixel is packed into an 'int' with the Red value at the MSB and the Alpha value
        	//      in the LSB; CreateBitmap later reorders the channels to the ARGB layout Bitmap needs
        	// - so we need to do some bit shifting...
        	int A = buffer[bufferIndex+3] & 0xff;
        	// Each byte is masked with 0xff before shifting, so (byte)0xFF becomes 255 rather than
        	// a sign-extended -1 that would fill the higher bytes. Example: bytes 0x10, 0x20,
        	// 0x30, 0xFF pack to 0x102030FF.
        	int B = (buffer[bufferIndex+2] & 0xff) << 8;
        	int G = (buffer[bufferIndex+1] & 0xff) << 16;
        	int R = (buffer[bufferIndex+0] & 0xff) << 24;
        	
        	imageBuffer[i] = A | B | G | R;
        	
        	bufferIndex+=4;
        }
    }
    
    public void Run()
    {
    	// CreateBitmap rewrites imageBuffer in place, so after this call the field holds ARGB
    	// values rather than the packed RGBA ones.
    	Bitmap bmp = CreateBitmap(imageBuffer, imageWidth, imageHeight);
    	ShareBitmap(bmp);
    }
       
    Bitmap CreateBitmap(int[] imageBuffer, int width, int height) {      
        // The packed pixels are not in the ARGB format used by Bitmap, so convert them.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++){
            	// Row-major index: with width 3, pixel (x=1, y=2) sits at 2*3+1 = 7.
            	int index = y * width + x;
            	imageBuffer[index] = ConvertABGRtoARGB(imageBuffer[index]);
            }
        }
                
        // Create the Bitmap using data array.
        Bitmap bmp = Bitmap.createBitmap(imageBuffer, width, height, Bitmap.Config.ARGB_8888);
        return bmp;
    }

    /**
     * Reserves a new JPEG entry in external image storage and returns its content Uri, or null
     * when the insert throws; the entry holds no image data until SaveBitmapToURI writes it.
     */
    private Uri CreateImageURI()
    {
    	Uri imageUri = null;
    	try {
            // Save image to gallery
            ContentValues images = new ContentValues();
            images.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            try 
            {
                // A failed insert is logged and imageUri stays null, so callers skip saving and
                // sharing.
                imageUri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);
            } 
            catch (Exception e) 
            {
                Gdx.app.log("ShareImage", "Screenshot error: Can't write to external media storage.");
                e.printStackTrace();
    		}
    	}
        catch (Exception e) 
        {
            e.printStackTrace();
    	}  	
    	return imageUri;
    }
    
    /**
     * Writes bmp as JPEG at the given quality (0 to 100) into imageUri; returns false for a null
     * Uri, and true only when opening, compressing and closing the stream all ran without
     * throwing.
     */
    private boolean SaveBitmapToURI(Bitmap bmp, Uri imageUri, int quality)
    {
    	boolean result = false;
    	if (imageUri != null)
    	{
    		try{
                OutputStream outputStream = mContext.getContentResolver().openOutputStream(imageUri);
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.close();
                result = true;
    		}catch(Exception e)
            {
                e.printStackTrace();
    		}
        }   	
    	return result;
    }
    
    private void ShareBitmap(Bitmap bmp)
    {
    	// Save image to Media
    	Uri imageUri = CreateImageURI();
    	// Short-circuit order: SaveBitmapToURI runs only when a Uri exists, and the intent is sent
    	// only after the JPEG was fully written.
    	if (imageUri != null && SaveBitmapToURI(bmp, imageUri, 100))
    	{       
	        // Share main intent
	        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	        sharingIntent.setType("image/jpeg");
	        sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
	        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
		    // NEW_TASK lets startActivity work when mContext is not an Activity; REORDER_TO_FRONT
		    // brings an existing instance of the target forward instead of starting another.
		    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        try {
	            // A failure to start the chooser is caught and logged rather than thrown to the
	            // caller of Run.
	            mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
	        } catch (Exception e) {
	            Gdx.app.log("ShareImage", "Cannot start screenshot share intent!");
	            e.printStackTrace();
	        }
    	}
    }
    
    /**
     * Moves alpha from the low byte to the high byte and shifts R, G and B down one byte each.
     * Example: 0xFF000080 (R=255, G=0, B=0, A=128) becomes 0x80FF0000, which is red at half alpha
     * in ARGB.
     */
    private int ConvertABGRtoARGB(int ABGR)
    {
    	// We need to swap the R+B channels. 
    	// A=Alpha = AL   B=Blue=BL   G=Green=GL   R=Red=RL 
    	int AL = (ABGR >> 0) & 0xff;
    	int BL = (ABGR >> 8) & 0xff;
    	int GL = (ABGR >> 16) & 0xff; 
    	int RL = (ABGR >> 24) & 0xff;
    	
    	// And put the channels in the right order...
    	int ARGB = (AL << 24) | (RL << 16) | (GL << 8) | BL;
    	       
    	return ARGB;
    }
    
    /**
     * Builds its own chooser: it lists every activity that handles ACTION_SEND for image/jpeg,
     * shows them with label and icon in an AlertDialog, and acts on the tapped row. When no
     * activity matches, the dialog opens with an empty list.
     */
    public void startDefaultAppOrPromptUserForSelection(final Bitmap bmp) {

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");

        final PackageManager pm = mContext.getPackageManager();
        final List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);

        // Holds one resolved target: its display label, its icon, its package name (stored in the
        // field named context) and the activity class name used to address it directly.
        class ListItem {
            public final String name;
            public final Drawable icon;
            public final String context;
            public final String packageClassName;
            public ListItem(final String name, final Drawable icon, final String context, final String packageClassName) {
                this.name = name;
                this.icon = icon;
                this.context = context;
                this.packageClassName = packageClassName;
            }
            /**
             * ArrayAdapter fills each row's text from toString, so each row shows the app label.
             */
            @Override public String toString() {
                return name;
            }
        }

        // Sized to the query result so each index matches the position passed to getView and
        // onClick.
        final ListItem[] items = new ListItem[resInfos.size()];

        int i = 0;
        for (final ResolveInfo resInfo : resInfos) 
        {
            final String context = resInfo.activityInfo.packageName;
            final String packageClassName = resInfo.activityInfo.name;
            final CharSequence label = resInfo.loadLabel(pm);
            final Drawable icon = resInfo.loadIcon(pm);
            items[i++] = new ListItem(label.toString(), icon, context, packageClassName);
        }

        final ListAdapter adapter = new ArrayAdapter<ListItem>(mContext, 
                android.R.layout.select_dialog_item, 
                android.R.id.text1, items) {

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {

                final View v = super.getView(position, convertView, parent);
                final TextView tv = (TextView) v.findViewById(android.R.id.text1);

                // Converts 32 dp to pixels, adding 0.5 to round to nearest: at density 2.0,
                // 32*2+0.5 = 64.5 truncates to 64.
                int size = (int) (32 * mContext.getResources().getDisplayMetrics().density + 0.5f);
                // setCompoundDrawables draws with the drawable's own bounds, so they must be set
                // first or the icon has no size.
                items[position].icon.setBounds(0, 0, size, size);
                tv.setCompoundDrawables(items[position].icon, null, null, null);

                // A 5 dp gap between icon and label, rounded the same way: at density 1.5, 7.5+0.5
                // = 8.
                int padding = (int) (5 * mContext.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(padding);

                return v;
            }

        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Choose your app:");
        // Cancelling the dialog does nothing further, and no image is saved.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                // Any target whose activity class name contains "facebook" goes to shareFB instead
                // of a plain send intent.
                if(items[which].packageClassName.contains("facebook"))
                {
                	 shareFB(bmp);
                }
                else
                {
	                // Other targets get the same save-then-send steps as ShareBitmap, but the
	                // intent is addressed to the chosen package and class so no second chooser
	                // appears, and the subject has a fixed web address appended after a space.
	                Uri imageUri = CreateImageURI();
	            	
	            	if (imageUri != null && SaveBitmapToURI(bmp, imageUri, 100))
	            	{
		                final Intent intent = new Intent(Intent.ACTION_SEND);
		                intent.setType("image/jpeg");
		                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		                intent.putExtra(Intent.EXTRA_SUBJECT,shareText+" "+"https://www.studio.example/mt/");
		                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		                intent.setClassName(items[which].context, items[which].packageClassName);
	
		                mContext.startActivity(intent);
	            	}
                }
            }
        });
        builder.create().show();
    }


	/**
	 * Posts an Open Graph action whose game object takes its title and description from the
	 * constructor, with bm attached as the object's image. Does nothing when canPresentShareDialog
	 * reports the share dialog unavailable; the builder casts mContext to Activity, so any other
	 * Context throws ClassCastException.
	 */
	public void shareFB( Bitmap bm)
	{
	     if (FacebookDialog.canPresentShareDialog(mContext,FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
	     {
	            // Publish the post using the Share Dialog
	    	 OpenGraphObject game = OpenGraphObject.Factory.createForPost("matchingtiles:game");

	    	 game.setProperty("title", title);
	    	 game.setProperty("type", "game");
	    	 game.setProperty("url", "https://www.studio.example/mt/");
	    	 game.setProperty("description", shareText);
	 
	    	 List<Bitmap> images = new ArrayList<Bitmap>();
	    	 images.add(bm);
	    	    
	    	 OpenGraphAction action = OpenGraphAction.Factory.createForPost(OpenGraphAction.class,
	    			 "matchingtiles:paly_a_game"); 
	    	 // The action refers to the object under the property name "game", and the builder's
	    	 // preview property and the image attachment use the same name, so all three point at
	    	 // one object.
	    	 action.setProperty("game", game);
	    	 
	         FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder((Activity) mContext, action, "game")
	         .setImageAttachmentsForObject("game", images, true)
	         .build();
	         shareDialog.present();
			 }
	    }
}
