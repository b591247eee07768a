/*
 * Splits a URL into its base and its query parameters. getListParams parses only when
 * Configuration reports a playlist URL; otherwise it returns an entity whose fields are both null.
 * The instance is created lazily on first getInstance.
 */
package com.zenravex.unitube.tools;

import java.util.HashMap;
import java.util.Map;

/**
 *  URL 分析工具
 */
public class UrlUtil {

    private static UrlUtil instance;

    public static UrlUtil getInstance(){

        if(instance==null){
            instance = new UrlUtil();
        }
        return instance;
    }
    
    public UrlEntity getListParams(String urlStr){
        UrlEntity urlEntity = new UrlEntity();
        if(urlStr != null){
            if(Configuration.getInstance().isPlayListByUrl(urlStr)){

                urlEntity = parse(urlStr);
            }
        }
        return urlEntity;
    }

    public UrlEntity parse (String urlStr){

        UrlEntity urlEntity = new UrlEntity();

        if(urlStr !=null ){

            String trimUrl = urlStr.trim();

            if(!trimUrl.equals("")){

                // Only the text between the first and second "?" is read. "a?" splits to just
                // ["a"], so params stays null.
                String[] mutiArrays = trimUrl.split("\\?");

                urlEntity.baseUrl = mutiArrays[0];

                if(mutiArrays.length != 1){
                    String[] paramsArray = mutiArrays[1].split("&");

                    urlEntity.params = new HashMap<>();

                    for (String paramStr: paramsArray) {
                        // The limit 2 keeps "=" inside values: "q=a=b" gives key "q" and value
                        // "a=b". Pieces with no "=" are dropped, a repeated key keeps its last
                        // value, and nothing is URL-decoded.
                        String[] kvArray = paramStr.split("=", 2);
                        if(kvArray.length>=2)
                            urlEntity.params.put(kvArray[0],kvArray[1]);
                    }
                }
            }
        }

        return urlEntity;
    }

    public static class UrlEntity{

        public String baseUrl;

        public Map<String,String> params;


    }
    
}
