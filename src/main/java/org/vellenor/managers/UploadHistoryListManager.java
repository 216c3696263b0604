/*
 * Declares the upload history's row type: a mutable record whose public fields are set once by its
 * constructor and then read directly, with no getters and no checks.
 */
package org.vellenor.managers;

public class UploadHistoryListManager {

    /**
     * One row of the upload history, as get_histories answers it.
     */
    public static class UploadHistoryListItem {
        public String hash;
        public String share_url;
        public String thumb_data;
        public String extension;
        public int file_id;
        public int view_sec;
        public int view_limit;
        public int is_original;
        public String expired_date;
        public int expired_length;
        public String created;
        public int viewed_cnt;
        public String comment;
        public int comment_position_num;
        public int captured_cnt;
        public int has_picture_cnt;

        /**
         * Each argument is assigned to the field of the same name in declaration order. The
         * sixteen arguments are only Strings and ints, so two arguments of the same type passed in
         * the wrong order still compile, and callers must keep this exact order. Nulls are stored
         * as given, and no value is validated or defaulted.
         */
        public UploadHistoryListItem(String hash, String share_url, String thumb_data, String extension,
                int file_id, int view_sec, int view_limit, int is_original, String expired_date,
                int expired_length, String created, int viewed_cnt, String comment,
                int comment_position_num, int captured_cnt, int has_picture_cnt) {
            this.hash = hash;
            this.share_url = share_url;
            this.thumb_data = thumb_data;
            this.extension = extension;
            this.file_id = file_id;
            this.view_sec = view_sec;
            this.view_limit = view_limit;
            this.is_original = is_original;
            this.expired_date = expired_date;
            this.expired_length = expired_length;
            this.created = created;
            this.viewed_cnt = viewed_cnt;
            this.comment = comment;
            this.comment_position_num = comment_position_num;
            this.captured_cnt = captured_cnt;
            this.has_picture_cnt = has_picture_cnt;
        }
    }
}
