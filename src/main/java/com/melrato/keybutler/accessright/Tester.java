/*
 * Calling test runs type1, which has an empty body.
 */
package com.melrato.keybutler.accessright;

public class Tester
{
  public void test()
  {
    type1();
  }

  private void type1()
  {
  }
}
