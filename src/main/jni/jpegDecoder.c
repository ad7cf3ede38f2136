/* Skeleton: libjpegDecoder, filled by the issue "Native decoder library". */
