/*
 * Project list hooks: an action on a model at an index, or a plain click.
 */
package app.callbacks

import com.sm.textonvideo.datalayers.model.MyProjectModel

interface ProjectActionListener {
    fun onProjectAction(model: MyProjectModel, position: Int)
    fun onProjectClicked(position: Int)
}
