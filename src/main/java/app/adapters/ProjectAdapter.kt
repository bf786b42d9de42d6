/*
 * Lists saved projects as cards showing a video thumbnail, the file name and the duration, with a
 * selection mode started by long press. fullLayout chooses the row layout and is the only path
 * that enables long-press selection. selectionMode is read by binding, which hides the play icon,
 * and by the tap handler, which sends taps to onProjectAction while it is on and to
 * onProjectClicked otherwise. The adapter reads each project's isChecked but never writes it and
 * never notifies itself, so the caller must refresh rows to show selection changes.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ProjectActionListener
import app.util.getFormattedDuration
import com.bumptech.glide.Glide
import com.sm.textonvideo.R
import com.sm.textonvideo.datalayers.model.MyProjectModel
import java.io.File

class ProjectAdapter(
    private val context: Context,
    private val fullLayout: Boolean,
    private val projects: ArrayList<MyProjectModel>,
    private val clickListener: ProjectActionListener
) : RecyclerView.Adapter<ProjectAdapter.ProjectViewHolder>() {

    /**
     * Starts false. The long-press handler only ever sets it to true; turning it off is left to
     * callers of setSelectionMode.
     */
    private var selectionMode = false

    inner class ProjectViewHolder(item: View) : RecyclerView.ViewHolder(item)

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        val project = projects[position]

        /**
         * Glide is handed the video file path and loads a frame from it as the thumbnail.
         */
        Glide.with(context).load(project.videoUrl)
            .into(holder.itemView.findViewById<AppCompatImageView>(R.id.ivProjectThumb))

        (holder.itemView.findViewById<View>(R.id.tvName) as AppCompatTextView).text =
            File(project.videoUrl).name


        (holder.itemView.findViewById<View>(R.id.tvDuration) as AppCompatTextView).text =
            getFormattedDuration(project.videoUrl, context)

        /**
         * Both branches set visibility explicitly because a recycled row keeps whatever visibility
         * its previous binding left.
         */
        if (isSelectionMode())
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivPlay).visibility = View.GONE
        else
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivPlay).visibility = View.VISIBLE

        /**
         * Only the ivSelect check mark follows isChecked. For example, a checked project shows the
         * mark even when selectionMode is false.
         */
        if (project.isChecked)
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelect).visibility = View.VISIBLE
        else
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelect).visibility = View.GONE



        // A long press starts selection mode, but only in the full project list
        holder.itemView.setOnLongClickListener {
            if (fullLayout) {
                if (!isSelectionMode()) {
                    // Turning on selection mode here does not rebind other rows, so their play
                    // icons stay visible until they are bound again.
                    setSelectionMode(true)
                }
                // The long press itself counts as the first selection action for this project.
                clickListener.onProjectAction(project, position)
            }
            // Returning true consumes the long press, so a normal click is not also delivered. In
            // the compact layout the press is swallowed with no effect.
            return@setOnLongClickListener true
        }

        holder.itemView.setOnClickListener {
            if (isSelectionMode())
                clickListener.onProjectAction(project, position)
            else clickListener.onProjectClicked(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val itemLayout =
            if (fullLayout)
                // The two layouts must both contain ivProjectThumb, tvName, tvDuration, ivPlay and
                // ivSelect, since binding looks them up without null checks.
                R.layout.item_my_projects
            else
                R.layout.item_my_projects_main

        return ProjectViewHolder(LayoutInflater.from(context).inflate(itemLayout, parent, false))
    }

    override fun getItemCount() = projects.size

    fun isSelectionMode(): Boolean {
        return selectionMode
    }

    fun setSelectionMode(selectionMode: Boolean) {
        this.selectionMode = selectionMode
    }
}
