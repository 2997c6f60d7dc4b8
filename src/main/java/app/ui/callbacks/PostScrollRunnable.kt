/*
 * Sends the activity's cached media items for the current tab to the post listener and clears the
 * pager's loading flag. Tab 0 reads the post list and tab 1 the liked post list; any other tab
 * does nothing.
 */
package app.ui.callbacks

class PostScrollRunnable(private val wrapper:PostListScrollWrapper) : Runnable {
  override fun run(){
    // Nothing runs once the activity is destroyed.
    if (!wrapper.activity.isDestroyed){
      when(wrapper.activity.currentTab){
        0->{
          // With no items, only onFinish fires, so the listener still closes its load and the
          // pager is freed.
          if(wrapper.activity.postList?.mediaItems == null){
            wrapper.activity.postListener?.onFinish()
            wrapper.activity.pager?.loading = false
          } else {
            wrapper.activity.postListener?.onStart()
            wrapper.activity.postListener?.onUpdate(wrapper.activity.postList?.mediaItems, null, null, 0)
            wrapper.activity.postListener?.onFinish()
            wrapper.activity.pager?.loading = false
          }
        }
        1 -> {if(wrapper.activity.likedPostList?.mediaItems == null){
            wrapper.activity.postListener?.onFinish()
            wrapper.activity.pager?.loading = false
          } else {
            wrapper.activity.postListener?.onStart()
            wrapper.activity.postListener?.onUpdate(wrapper.activity.likedPostList?.mediaItems, null, null, 0)
            wrapper.activity.postListener?.onFinish()
            wrapper.activity.pager?.loading = false
          }
        }
      }
    }
  }
}
