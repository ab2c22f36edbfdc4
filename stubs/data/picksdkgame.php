<gamelist>
<listpack upflag="0" rc="0" pp="0"/>
<glist gid="20001" gver="2" gvercode="2" patch="0" flag="4" gsize="739" dmd5="57b2823953b355029a515ae4979b926d" nmd5="57b2823953b355029a515ae4979b926d" gpath="http://127.0.0.1:18080/cdn/update/game-2.apk" notifytitle="Version 2"/>
</gamelist>
