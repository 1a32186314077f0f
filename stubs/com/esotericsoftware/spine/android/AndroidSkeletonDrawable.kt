// Stand-in for the Spine Android runtime (spine-android is not served by any registry we can reach),
// written for this app; it keeps only what SpineReactNativeView uses and draws nothing.
package com.esotericsoftware.spine.android

import com.esotericsoftware.spine.AnimationState
import com.esotericsoftware.spine.AnimationStateData
import com.esotericsoftware.spine.Skeleton
import com.esotericsoftware.spine.SkeletonData
import com.esotericsoftware.spine.SkeletonJson
import com.esotericsoftware.spine.Skin
import com.esotericsoftware.spine.attachments.AttachmentLoader
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment
import com.esotericsoftware.spine.attachments.ClippingAttachment
import com.esotericsoftware.spine.attachments.MeshAttachment
import com.esotericsoftware.spine.attachments.PathAttachment
import com.esotericsoftware.spine.attachments.PointAttachment
import com.esotericsoftware.spine.attachments.RegionAttachment
import java.io.InputStream

/**
 * A skeleton with its animation state, on the real Spine core. The real runtime also holds the
 * atlas's textures; this one has none, so region and mesh attachments carry no texture region.
 */
class AndroidSkeletonDrawable(val skeletonData: SkeletonData) {
    val skeleton = Skeleton(skeletonData)
    val animationStateData = AnimationStateData(skeletonData)
    val animationState = AnimationState(animationStateData)

    init {
        skeleton.updateWorldTransform()
    }

    /** Advances the animations by [delta] seconds and poses the skeleton; listeners fire here. */
    fun update(delta: Float) {
        animationState.update(delta)
        animationState.apply(skeleton)
        skeleton.update(delta)
        skeleton.updateWorldTransform()
    }

    companion object {
        /** Reads Spine JSON skeleton data; the atlas is not needed since no texture is loaded. */
        fun readSkeletonData(skeletonJson: InputStream): SkeletonData =
            skeletonJson.use { SkeletonJson(NoTextureAttachmentLoader).readSkeletonData(it) }
    }
}

/**
 * Makes attachments without texture regions (no GL here). Spine 4.0's RegionAttachment.updateOffset
 * and MeshAttachment.updateUVs both accept a null region.
 */
private object NoTextureAttachmentLoader : AttachmentLoader {
    /**
     * Like the other factories here, this ignores path. The real runtime reads through
     * SkeletonJson's AtlasAttachmentLoader, which throws when the atlas has no region for an
     * attachment, so a skeleton that fails to load there can still load here.
     */
    override fun newRegionAttachment(skin: Skin, name: String, path: String) = RegionAttachment(name)
    override fun newMeshAttachment(skin: Skin, name: String, path: String) = MeshAttachment(name)
    override fun newBoundingBoxAttachment(skin: Skin, name: String) = BoundingBoxAttachment(name)
    override fun newClippingAttachment(skin: Skin, name: String) = ClippingAttachment(name)
    override fun newPathAttachment(skin: Skin, name: String) = PathAttachment(name)
    override fun newPointAttachment(skin: Skin, name: String) = PointAttachment(name)
}
