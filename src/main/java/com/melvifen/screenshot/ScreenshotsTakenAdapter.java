package com.melvifen.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Grid adapter over screenshot file paths. Selection is kept as a list of paths, which the
 * activity reads to delete files.
 */
public class ScreenshotsTakenAdapter extends RecyclerView.Adapter<ScreenshotsTakenAdapter.ViewHolder>{
    private final String TAG = ScreenshotsTakenAdapter.class.getSimpleName();
    private ArrayList<String> capturedScreenshots;
    private Context context;
    /**
     * getSelectedScreenshots returns this same list object, and selectedScreenshotsDeleted clears
     * it in place.
     */
    private ArrayList<String> selectedScreenshots = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(String str);
    }
    /*Constructor of the class*/
    public ScreenshotsTakenAdapter(Context con,ArrayList<String> capturedScreenshots){
        this.context = con;
        // The caller's list is kept by reference, so selectedScreenshotsDeleted also changes the
        // list the activity built.
        this.capturedScreenshots = capturedScreenshots;
    }

    /*The view holder of the image display and checkbox in the adapter_component.xml used in this class*/
    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView screenshot;
        private CheckBox selected;

        /*Holds the views of the image display .. checkbox and  in the adapter_component.xml used in this class*/
        public ViewHolder(View itemView) {
            super(itemView);
            screenshot = itemView.findViewById(R.id.screenshot);
            selected = itemView.findViewById(R.id.selected);
        }

        /*method to handle the display of the image*/
        private void setScaledImage(int i){
            // decodeFile gives null for an unreadable file. That surfaces as
            // NoSuchElementException from the width read below, which onBindViewHolder catches.
            Bitmap bitmap = BitmapFactory.decodeFile(capturedScreenshots.get(i));
            int imageWidth;
            try {
                imageWidth = bitmap.getWidth();
            }
            catch(NullPointerException e){
                /*the screenshot file could not be decoded*/
                throw new NoSuchElementException();
            }
            int imageHeight = bitmap.getHeight();
            int pixels = dpToPx(250);/*To fit the images within 250dp*/
            float scaleWidth = ((float) pixels) / imageWidth;
            float scaleHeight = ((float) pixels) / imageHeight;
            // The smaller ratio makes both sides fit the box. At density 2 the box is 500 px, and
            // a 1080x1920 image scales by 500/1920 ≈ 0.26 to about 281x500.
            float scaleFactor = (scaleWidth <= scaleHeight) ? scaleWidth : scaleHeight;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleFactor, scaleFactor);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, true);
            int newWidth = scaledBitmap.getWidth();
            int newHeight = scaledBitmap.getHeight();
            BitmapDrawable bmpDrawable = new BitmapDrawable(scaledBitmap);
            screenshot.setImageDrawable(bmpDrawable);
            // The cast requires the ImageView's parent in adapter_component to be a
            // RelativeLayout.
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)screenshot.getLayoutParams();
            relativeParams.width=newWidth;
            relativeParams.height = newHeight;
            screenshot.setLayoutParams(relativeParams);
        }

        /*Converts dp to Pixels*/
        private int dpToPx(int dp) {
            // For example, 250 dp at density 2.625 gives 656.25, rounded to 656 px.
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Scales the longer side to 1024 and keeps the aspect ratio. For example, 1080x1920 becomes
     * 576x1024, and a square becomes 1024x1024.
     */
    private Bitmap resizeBitmap(Bitmap source){
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Scale the longer side to maxViewSize, keeping the aspect ratio
        int maxViewSize = 1024;
        int imageWidth=-1,imageHeight=-1;
        if(sourceHeight>sourceWidth){
            imageHeight =maxViewSize;
            imageWidth = (int)(((float)sourceWidth/sourceHeight)*maxViewSize);
        }
        else if(sourceWidth>sourceHeight){
            imageWidth = maxViewSize;
            imageHeight = (int)(((float)sourceHeight/sourceWidth)*maxViewSize);
        }
        else if(sourceHeight==sourceWidth){
            imageHeight = imageWidth = maxViewSize;
        }
        return Bitmap.createScaledBitmap(source, imageWidth, imageHeight, false);
    }

    /*Creation of the view holder*/
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_component,parent,false);
        return new ViewHolder(view);
    }

    /*passing data to the holder and handle checkbox selection and deselection*/
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        /*Laying down the views from the resource xml*/
        holder.selected.setVisibility(View.VISIBLE);
        /*Check and uncheck selected items */
        if(selectedScreenshots.contains(capturedScreenshots.get(position))){
            holder.selected.setChecked(true);
        }
        else{
            holder.selected.setChecked(false);
        }
        try {
            holder.setScaledImage(position);
        }
        catch(NoSuchElementException e){
            /*the screenshot file could not be decoded, so the item is shown without an image*/
            holder.screenshot.setImageDrawable(null);
        }
        // The listeners are replaced on each bind so a reused holder acts on its current position.
        holder.selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox has already toggled when onClick runs, so isChecked is the new state.
                if(holder.selected.isChecked()){
                    Log.d(TAG,"Item at : "+position+" selected");
                    /*add the screenshot in that position to the selectedScreenshots*/
                    selectedScreenshots.add(capturedScreenshots.get(position));
                }
                else{
                    Log.d(TAG,"Item at : "+position+" deselected");
                    /*remove the screenshot in that position to the selectedScreenshots*/
                    selectedScreenshots.remove(capturedScreenshots.get(position));
                }
                if(onItemClickListener!=null)
                    onItemClickListener.onItemClick(capturedScreenshots.get(position));
            }
        });

        holder.screenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the image toggles by hand, so the selection list and the checkbox
                // change together.
                if(holder.selected.isChecked()){
                    /*if it is already selected then deselect it*/
                    Log.d(TAG,"Item at : "+position+" deselected");
                    selectedScreenshots.remove(capturedScreenshots.get(position));
                    holder.selected.setChecked(false);
                }
                else{
                    /*if it is deselected then select it*/
                    Log.d(TAG,"Item at : "+position+" selected");
                    selectedScreenshots.add(capturedScreenshots.get(position));
                    holder.selected.setChecked(true);
                }
                if(onItemClickListener!=null)
                    onItemClickListener.onItemClick(capturedScreenshots.get(position));
            }
        });

    }

    /*returns the count of the screenshots in the captured screenshots*/
    @Override
    public int getItemCount() {
        return capturedScreenshots.size();
    }

    /*returns the count of the screenshots in the captured screenshots*/
    public int getNoOfCapturedScreenshots(){
        return  capturedScreenshots.size();
    }

    /*Sets the selected items from the bundle -> arraylist*/
    public void setSelectedScreenshots(ArrayList<String> selectedScreenshots) {
        // The list passed in replaces the current selection object; it is not merged.
        this.selectedScreenshots = selectedScreenshots;
        notifyDataSetChanged();
    }

    /*called when the selected screenshots are deleted*/
    public void selectedScreenshotsDeleted(){
        /*Deletes the screenshots from the arraylist*/
        capturedScreenshots.removeAll(selectedScreenshots);
        /*clears the arraylist so that it is completely empty.*/
        selectedScreenshots.clear();
        notifyDataSetChanged();
    }

    /*method to handle the check events clicks*/
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /*returns the arraylist of the selected screenshots*/
    public ArrayList<String> getSelectedScreenshots() {
        return selectedScreenshots;
    }

    /*Get the count of the selected screenshots*/
    public int getNoOfSelectedScreenshots(){
        return selectedScreenshots.size();
    }
}
