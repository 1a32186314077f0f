/*
 * Describes a custom view as a record of fields and builds it into an Android view: a TextView
 * when text is non-empty, otherwise an ImageView looked up by drawable name. Size, position,
 * margin and a click callback are then applied to whichever view was made.
 */
package expo.modules.geetestonelogin

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RNCustomView : Record {
  @Field
  val text: String = ""

  @Field
  val textSize: Float = 16f

  @Field
  val width: Int = 0

  @Field
  val height: Int = 0

  @Field
  val x: Float = 0f

  @Field
  val y: Float = 0f

  @Field
  val color: Int = 0

  @Field
  val typeface: String = ""

  @Field
  val imageResourceName: String = ""

  @Field
  val margin: RNMargin? = null

  @Field
  val onClick: RNFunction? = null

  fun build(context: Context, onClickFun: (Int, Map<String, Any?>) -> Unit): View {
    val view = if (this.text.isNotEmpty()) {
      TextView(context).apply {
        text = this@RNCustomView.text
        setTextColor(this@RNCustomView.color)

        if (this@RNCustomView.typeface.isNotEmpty()) {
          typeface = Typeface.createFromAsset(context.assets, this@RNCustomView.typeface)
        }

        textSize = this@RNCustomView.textSize
      }
    } else {
      // getIdentifier returns 0 when no drawable with this name exists in the app package.
      @SuppressLint("DiscouragedApi", "LocalSuppress") val id = context.resources.getIdentifier(
        this.imageResourceName, "drawable", context.packageName
      )

      ImageView(context).apply {
        setImageResource(id)
      }
    }.apply {
      // A fixed size is set only when both width and height are nonzero; for example, width 100
      // with height 0 leaves layoutParams unset.
      if (this@RNCustomView.width != 0 && this@RNCustomView.height != 0) {
        this.layoutParams = FrameLayout.LayoutParams(
          this@RNCustomView.width, this@RNCustomView.height
        )
      }
    }

    view.x = this.x
    view.y = this.y

    // Margins take effect only when the size step set no layoutParams; the margined view then
    // wraps its content.
    if (this.margin != null && view.layoutParams == null) {
      view.layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
      ).apply {
        setMargins(
          this@RNCustomView.margin.left,
          this@RNCustomView.margin.top,
          this@RNCustomView.margin.right,
          this@RNCustomView.margin.bottom
        )
      }
    }

    // A click reports only the callback id, with an empty map, to onClickFun.
    if (this.onClick != null) {
      view.setOnClickListener {
        onClickFun(this.onClick.callbackId, emptyMap())
      }
    }

    return view
  }
}
