/*
 * Lists downloaded wallpaper files, each entry cast to arrayAdapter and turned into a File from
 * its path. Binding loads a preview with Glide only when the path ends in an image extension. The
 * holder wires three click paths per row: the image goes to player.mPlayer, share starts a chooser
 * with a file URI, and delete asks for confirmation before removing the file and its list entry.
 * Delete changes the list passed in or set later, in place.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.manager.player;
import com.Ixvoro.Ringtones.manager.reg;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {


    /**
     * Holds arrayAdapter entries; every read casts, so any other element type throws
     * ClassCastException.
     */
    private ArrayList<Object> arrayList;
    /**
     * This field is shared by all holders and each bind overwrites it. The delete click keeps its
     * own row's file for its dialog.
     */
    private File file;

    /**
     * Swaps the reference only; no change notification is sent.
     */
    public void setArrayList(ArrayList<Object> arrayList) {
        this.arrayList = arrayList;
    }
    Activity context;
    public DownloadAdapter(Activity context, ArrayList<Object> arrayList) {
        this.arrayList = arrayList;
        this.context=context;
    }

    @NonNull
    @Override
    public DownloadAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_image_download, parent, false);
        return new DownloadAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadAdapter.ViewHolder holder, int position) {
        final arrayAdapter currentObject = (arrayAdapter) arrayList.get(position);
        // A directory path is skipped entirely, leaving whatever image the recycled holder showed.
        File filename = new File(currentObject.getFilePath());
        file = filename;
        if (!filename.isDirectory()) {
            // The pattern matches paths ending in .jpg, .png, .gif, .jpeg or .bmp; Glide runs only
            // when reg.getBack returns a non-empty string for it.
            String imgregx = "((\\.jpg|\\.png|\\.gif|\\.jpeg|\\.bmp)$)";
            if (!reg.getBack(currentObject.getFilePath(), imgregx).isEmpty()) {
                Glide.with(context).load(file)
                        .placeholder(R.drawable.ic_notifications).centerCrop().into(holder.imageiv);
            }
            Log.e("LoadedFiles", "" + filename);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageiv, wallpaperDelete, wallpaperShare;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageiv= itemView.findViewById(R.id.wallpaperimage);
            wallpaperDelete = itemView.findViewById(R.id.wallpaperDelete);
            wallpaperShare = itemView.findViewById(R.id.wallpaperShare);

            // Each listener looks up its entry with getAdapterPosition at click time, not at bind
            // time, so it follows the row's current place in the list.
            imageiv.setOnClickListener(v -> {
                player.mPlayer(((arrayAdapter) arrayList.get(getAdapterPosition())).getFilePath(), context);
            });

            wallpaperShare.setOnClickListener(v -> {
                final Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(String.valueOf(new File(((arrayAdapter) arrayList.get(getAdapterPosition())).getFilePath()))));
                File file = new File(((arrayAdapter) arrayList.get(getAdapterPosition())).getFilePath());
                intent.setDataAndType(Uri.fromFile(file), "image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                // An empty VmPolicy replaces the process policy with no detections enabled, so
                // StrictMode's file URI exposure check does not fire when the chooser starts.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
            });

            wallpaperDelete.setOnClickListener(v -> {
                File file= new File(((arrayAdapter) arrayList.get(getAdapterPosition())).getFilePath());
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view1 = layoutInflater.inflate(R.layout.text_dialog, null);
                TextView message = view1.findViewById(R.id.messageDelete);
                message.setText(context.getString(R.string.do_you_want_remove_from_download_wallpapers));
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.remove_download_file));
                builder.setView(view1);
                // Not cancelable, so the dialog closes only through Yes or No.
                builder.setCancelable(false);
                builder.setNegativeButton(context.getString(R.string.no), (dialogInterface, i) -> {
                });
                builder.setPositiveButton(context.getString(R.string.yes), (dialogInterface, i) -> {
                    // The file is deleted and its row removed only if the file still exists; the
                    // size check keeps the remove within range before the removal and range change
                    // are reported. The toast appears whether or not anything was deleted.
                    if (file.exists()) {
                        file.delete();
                        if (getAdapterPosition() < arrayList.size()) {
                            arrayList.remove(getAdapterPosition());
                        }
                        notifyItemRemoved(getAdapterPosition());
                        notifyItemRangeChanged(getAdapterPosition(), arrayList.size());
                    }
                    Toast.makeText(context, context.getString(R.string.done_successfully), Toast.LENGTH_SHORT).show();
                });
                AlertDialog dialog1 = builder.create();
                dialog1.show();
            });

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == imageiv.getId()) {
                arrayAdapter object = (arrayAdapter) arrayList.get(getAdapterPosition());
                Toast.makeText(context, "2", Toast.LENGTH_SHORT).show();
                player.mPlayer(object.getFilePath(), context);

            }
        }
    }
}
