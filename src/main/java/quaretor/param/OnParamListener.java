package quaretor.param;

 public interface OnParamListener {

}
