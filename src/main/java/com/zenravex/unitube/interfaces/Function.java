package com.zenravex.unitube.interfaces;

/**
 * 定义一个功能性接口：接受多参并有返回值
 * @param <Result>  返回值类型
 * @param <Param>  接收参数类型
 */
public interface Function<Result,Param> {
    /**
     * 定义一个带参数并有返回值的抽象方法
     * @param p  要求输入的参数
     * @return   要求的返回值
     */
    public Result function(Param... p);
}
