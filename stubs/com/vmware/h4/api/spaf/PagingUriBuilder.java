package com.vmware.h4.api.spaf;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stand-in for the paging parameter builder of the query framework, which is not available here.
 */
public class PagingUriBuilder {

   /**
    * The limit pair, then the offset pair, each only when present.
    */
   public List<NameValuePair> buildPagingPairs(PagingQuery query) {
      List<NameValuePair> pairs = new ArrayList<>();
      query.limit.ifPresent(value -> pairs.add(new BasicNameValuePair("limit", value.toString())));
      query.offset.ifPresent(value -> pairs.add(new BasicNameValuePair("offset", value.toString())));
      return pairs;
   }
}
