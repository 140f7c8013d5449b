/*
 * Binds bar menu items into grid cells that each show one preview image. Each cell's image height
 * is set so the picture keeps its measured aspect ratio within one column of the display width.
 * The preview is loaded from a local file when one exists at the path DownloadImagesService gives
 * for the source, and otherwise from the source as given. A progress view is shown while the load
 * runs. Subclasses supply the concrete adapter; the caller must call setDisplayWidth before cells
 * are bound.
 */
package ru.velsarix.karaoke.fragments.gallery.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.BarMenuItem;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.downloadservice.DownloadImagesService;
import ru.velsarix.karaoke.imageloaders.ListImageLoader;
import ru.velsarix.karaoke.imageloaders.LocalListImageLoader;

	public abstract class BarInfoAdapterBase extends BaseAdapter {
		/**
		 * Obtained once from the App when the class is initialised.
		 */
		public static final int ID = App.getInstance().getUniqueIntValue();
		protected int imageHeight = -1;
		/**
		 * Stays 0 until setDisplayWidth is called; the height formula scales with it.
		 */
		private int displayWidth;
		/**
		 * Kept as the row view's tag so a recycled row skips the findViewById lookups.
		 */
		public class ViewHolder
		{
			public ImageView imageView;
			public View progressView;
		}
		protected final LayoutInflater mInflater;
	    /**
	     * Held by reference; setData swaps the list, and changes made to the list are seen on the
	     * next bind.
	     */
	    protected ArrayList<? extends BarMenuItem> mData;
		protected  int columnsCount;
		public BarInfoAdapterBase(Context context, ArrayList<? extends BarMenuItem> data) {
			
			mInflater = (LayoutInflater) context.getSystemService(
	                 Context.LAYOUT_INFLATER_SERVICE);
	    	// Divides the display width, so each column gets an equal share.
	    	columnsCount=context.getResources().getInteger(R.integer.bar_menu_columns_count);
	    	
	    	mData=data;
		}
		public void setData(ArrayList<? extends BarMenuItem> data) {
			mData=data;
		}
		public int getCount() 	{
	    	return mData==null?0:mData.size();
	    }

	    public Object getItem(int position)  {
			return mData.get(position);
	    }

	    public long getItemId(int position) {
			// The position doubles as the id, so click handlers receive the index in mData.
			return position;
	    }

	    public View getView(final int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.bar_info_item, parent, false);

	            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
	            holder.progressView=convertView.findViewById(R.id.progressBar2);
	            convertView.setTag(holder);
	         } else {
	            holder = (ViewHolder) convertView.getTag();
	         }

	    	BarMenuItem item=mData.get(position);
	         ViewGroup.LayoutParams lp = holder.imageView.getLayoutParams();
	    	 // Scales the measured image to a column width. For a 1080 px width, an 800x600 image
	    	 // and 2 columns: 1080/800 = 1.35, times 600 = 810, divided by 2 = 405 px.
	    	 final int height = (int) (  1.0 * displayWidth / item.imageWidth*item.imageHeight/columnsCount);
	         lp.height = height;
	         
	         // A load still pending for this recycled view, in either loader, must not land on the
	         // new item.
	         ListImageLoader.getInstance().cancelDisplayTask(holder.imageView);
	         LocalListImageLoader.getInstance().cancelDisplayTask(holder.imageView);
	         if (item.getPreviewImgSrc() != null)
	         {
	         	String filePath= DownloadImagesService.getLocalFilePath(item.getPreviewImgSrc());
	        
	     	// Repeats because a single replace leaves "//" from a run of three. For "a///b" the
	     	// first pass gives "a//b" and the second gives "a/b". A "//" only at index 0 does not
	     	// trigger the loop.
	     	while (filePath.indexOf("//")>0)
	     		filePath=filePath.replace("//","/");
	     	
	     	 ImageLoader il=ListImageLoader.getInstance();
	     	if (!new File(filePath).exists())	
	     		 filePath=item.getPreviewImgSrc();
	        else
	        {
	         filePath="file://"+filePath;
	         il=LocalListImageLoader.getInstance();
	        }
	     	
	         // A final copy, so the anonymous listener can reach this row's progress view.
	         final ViewHolder loadingHolder=holder;
	         il.displayImage(filePath, holder.imageView, new ImageLoadingListener() {
	        							
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The image stays hidden until the load completes or fails, and only the
						// spinner shows.
						view.setVisibility(View.INVISIBLE);
						loadingHolder.progressView.setVisibility(View.VISIBLE);	
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						view.setVisibility(View.VISIBLE);
						loadingHolder.progressView.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						view.setVisibility(View.VISIBLE);
						loadingHolder.progressView.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						// The image view's visibility is left as it was; only the spinner is
						// hidden.
						loadingHolder.progressView.setVisibility(View.INVISIBLE);
					}
				});
	        	
	         }
	           else
	           {
	           // A recycled cell may still be hidden or show a spinner from its previous image.
	           holder.imageView.setVisibility(View.VISIBLE);
	           holder.progressView.setVisibility(View.INVISIBLE);
	           holder.imageView.setImageResource(R.drawable.no_image);
	           }
	        return convertView;
	    }
		

		/**
		 * Called by the fragment with the shorter side of the display.
		 */
		public void setDisplayWidth(int displayWidth) {
			this.displayWidth=displayWidth;
		}

}
