/*
 * Single-pane activity whose pane is MessageFragment's item-comments view for the comment id
 * passed in the intent.
 */
package com.talvavo.apps.ui;

import android.support.v4.app.Fragment;

public class CommentsActivity extends SimpleSinglePaneActivity {

  @Override
  protected Fragment onCreatePane() {
    String comment_id = getIntent().getStringExtra("intent.key.comment.id");
    return MessageFragment.newItemComments(comment_id);
  }
}
